// A stand-in for the app's backend, for tests: one HTTPS process that answers every .example host name the app calls.
// Run: java stubs/backend/Backend.java <keystore.p12> <data.json>   (JDK only; state lives in memory, seeded from data.json)
import com.sun.net.httpserver.*;
import javax.net.ssl.*;
import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.stream.*;

@SuppressWarnings("unchecked")
public class Backend {
    static Map<String, Object> data;
    static List<Map<String, Object>> shops, cards, events, news;
    static final Map<String, Acct> users = new HashMap<>();          // uid -> account (a restored uid shares the account)
    static final List<String> log = new ArrayList<>();
    static int nextUserId = 100001, nextTicket = 1;

    /** One member: profile, settings, favourites, push state, stamp cards and tickets. */
    static class Acct {
        String userId, code, introKey, introducedBy = "", name = "", kana = "", tel = "", mail = "", birthday = "", gender = "";
        String rid = "", ua = "", judge = "0", pf = "1", sf = "1";
        int starts, judgeAt, wrong;
        long lockUntil;
        Set<String> favs = new LinkedHashSet<>(), received = new HashSet<>(), read = new HashSet<>();
        Map<String, List<String>> answers = new HashMap<>();
        Map<String, Card> cards = new HashMap<>();                     // by stamp card seq
        Map<String, String> memo = new HashMap<>(), nextDate = new HashMap<>();   // by shop id
        List<Map<String, Object>> tickets = new ArrayList<>();
        List<String> barcodes = new ArrayList<>();
    }

    static class Card { int total; String deviceDay = ""; Set<String> codes = new HashSet<>(); }

    public static void main(String[] a) throws Exception {
        data = (Map<String, Object>) new Json(Files.readString(Path.of(a[1]))).value();
        shops = list(data.get("shops")); cards = list(data.get("stamp_cards")); events = list(data.get("events")); news = list(data.get("news"));
        for (Map<String, Object> e : events)
            e.put("date", LocalDate.now().plusDays(((Number) e.get("days_from_today")).longValue()).toString());
        for (Map<String, Object> s : list(data.get("users"))) {
            Acct u = new Acct();
            u.userId = str(s, "user_id"); u.code = str(s, "exchange_code"); u.introKey = str(s, "introduce_key");
            u.name = str(s, "name"); u.kana = str(s, "kana"); u.tel = str(s, "tel"); u.mail = str(s, "mail");
            u.birthday = str(s, "birthday"); u.gender = str(s, "gender");
            for (Object f : list2(s.get("favorites"))) u.favs.add((String) f);
            ((Map<String, Object>) s.getOrDefault("answers", Map.of())).forEach((k, v) -> u.answers.put(k, (List<String>) (List<?>) v));
            users.put(str(s, "uid"), u);
            nextUserId = Math.max(nextUserId, Integer.parseInt(u.userId) + 1);
        }
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(a[0])) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", Backend::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("stand-in backend listening on https://127.0.0.1:443");
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new LinkedHashMap<>();
            form(ex.getRequestURI().getRawQuery(), p, StandardCharsets.UTF_8);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (type.contains("x-www-form-urlencoded"))
                form(new String(body, StandardCharsets.ISO_8859_1), p, type.contains("iso-8859-1") ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
            if (path.equals("/__log")) {
                synchronized (Backend.class) { send(ex, 200, "text/plain", String.join("\n", log) + "\n"); }
                return;
            }
            String line = ex.getRequestMethod() + " " + path + " " + p.entrySet().stream()
                    .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&")).replace("\n", "\\n");
            Object out;
            synchronized (Backend.class) {
                log.add(line);
                System.out.println(line);
                out = path.startsWith("/sp/") || path.startsWith("/app/") ? page(path, p) : route(path.replaceAll("/+$", ""), p);
            }
            if (out == null) send(ex, 404, "text/plain", "not found\n");
            else if (out instanceof String s) send(ex, 200, "text/html", s);
            else send(ex, 200, "application/json", Json.write(out));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", e + "\n");
        }
    }

    static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    static void form(String s, Map<String, String> p, Charset cs) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), cs), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), cs));
        }
    }

    /** The answer for an API path: a Map or List written as JSON, or null for an unknown path (404). */
    static Object route(String path, Map<String, String> p) {
        String uid = p.getOrDefault("uid", "");
        Acct u = uid.isEmpty() ? null : users.computeIfAbsent(uid, k -> newAcct());
        String sid = p.getOrDefault("sid", "");
        Map<String, Object> msid = shop(p.get("msid"));
        switch (path) {
            case "/api/topmenu/menu": return data.get("menu");
            case "/api/topmenu": {
                Map<String, Object> r = ok();
                r.putAll((Map<String, Object>) data.get("topmenu"));
                Map<String, Object> main = msid != null ? msid : shops.get(0);
                r.put("multi_flg", shops.size() > 1 ? "1" : "0");
                r.put("branch_shop_id", main.get("id"));
                r.put("branch_shop_name", main.get("name"));
                return r;
            }
            case "/api/shop/getprofileitemname": return ok("names", ((Map<?, ?>) data.get("profile")).get("names"));
            case "/api/appversion": {
                String pkg = p.getOrDefault("package_id", "");
                if (pkg.isEmpty()) return err("package_id がありません");
                return ok("version", ((Map<?, ?>) data.get("app")).get("version"), "store_url", "market://details?id=" + pkg);
            }
            case "/api/shop/deeplink": {
                Matcher m = Pattern.compile("(?:[?&](?:sid|shop_id)=|/shop/)(\\d+)").matcher(p.getOrDefault("url", ""));
                Map<String, Object> s = m.find() ? shop(m.group(1)) : null;
                return s == null ? err("該当する店舗がありません") : ok("shop_id", s.get("id"));
            }
            case "/api/shop/detail": {
                Map<String, Object> s = shop(sid.isEmpty() ? p.get("msid") : sid);
                if (s == null) return err("店舗が見つかりません");
                Map<String, Object> r = ok();
                for (String k : List.of("id", "name", "description", "address1", "address2", "lat", "lng", "app_version",
                        "download_url", "reserve_url", "tracking_id", "segment_flg")) r.put(k, s.get(k));
                return r;
            }
            case "/api/shop/state": {
                List<Object> items = new ArrayList<>();
                for (Map<String, Object> st : list(data.get("states"))) {
                    long n = shops.stream().filter(s -> s.get("state").equals(st.get("state")) && match(s, "category", p.get("shop_category"))).count();
                    if (n > 0) items.add(map("state", st.get("state"), "state_name", st.get("state_name"), "count", String.valueOf(n)));
                }
                return ok("items", items);
            }
            case "/api/shop": return shopList(u, p);
            case "/api/ticker":
                return ok("items", newsSorted().stream().limit(3).map(n -> map("text", n.getOrDefault("title", n.get("comment")))).collect(Collectors.toList()));
            case "/api/movie":
                return ok("items", list(data.get("movies")).stream().limit(limit(p)).collect(Collectors.toList()));
            case "/api/calendar/list": {
                Matcher m = Pattern.compile("(\\d{4})-(\\d{1,2})").matcher(p.getOrDefault("date", ""));
                if (!m.matches()) return err("日付が正しくありません");
                String prefix = String.format("%s-%02d-", m.group(1), Integer.parseInt(m.group(2)));
                return ok("items", events.stream().map(e -> (String) e.get("date")).filter(d -> d.startsWith(prefix))
                        .distinct().sorted().map(d -> map("date", d)).collect(Collectors.toList()));
            }
            case "/api/calendar": {
                String day = date(p.getOrDefault("date", ""));
                if (day == null) return err("日付が正しくありません");
                List<Object> items = new ArrayList<>();
                for (Map<String, Object> e : events) {
                    Map<String, Object> s = shop((String) e.get("shop_id"));
                    if (!e.get("date").equals(day) || items.size() >= limit(p)) continue;
                    items.add(map("id", e.get("id"), "shop_id", e.get("shop_id"), "shop_name", s.get("name"), "url", s.get("url"),
                            "view_date", day, "title", e.get("title"), "comment", e.get("comment"), "link", e.get("link"),
                            "image_path", e.get("image_path"), "thumbnail_image_path", e.get("thumbnail_image_path")));
                }
                return ok("items", items);
            }
        }
        if (u == null) return err("uid がありません");
        switch (path) {
            case "/api/user/regist": return regist(u, p);
            case "/api/notice/judge": {
                String st = p.getOrDefault("state", "");
                if (!List.of("1", "2", "3").contains(st)) return err("state が正しくありません");
                u.judge = st;
                u.judgeAt = u.starts;
                return ok();
            }
            case "/api/user/setting": {
                if (p.containsKey("pf")) u.pf = p.get("pf");
                if (p.containsKey("sf")) u.sf = p.get("sf");
                return ok("message", "設定を保存しました");
            }
            case "/api/user/logincode": {
                String code = p.getOrDefault("exchange_code", ""), userId = p.get("user_id");
                Acct found = code.isEmpty() ? null : users.values().stream()
                        .filter(a -> code.equals(a.code) && (userId == null || userId.equals(a.userId))).findFirst().orElse(null);
                if (found == null) return st("201");
                users.put(uid, found);
                return ok("items", List.of(map("user_id", found.userId, "name", found.name, "kana", found.kana, "tel", found.tel,
                        "mail", found.mail, "birthday", found.birthday, "gender", found.gender)));
            }
            case "/api/user/password-reset": {
                String key = p.getOrDefault("exchange_code", "");
                Acct found = key.isEmpty() ? null : users.values().stream().filter(a -> key.equals(a.userId) || key.equals(a.mail)).findFirst().orElse(null);
                if (found == null) return st("201");
                System.out.println("MAIL to " + found.mail + ": user " + found.userId + " code " + found.code);
                return ok();
            }
            case "/api/user/favorite": {
                u.favs.clear();
                for (String id : p.getOrDefault("sid", "").split(",")) if (shop(id) != null) u.favs.add(id);
                return ok();
            }
            case "/api/favorite": {
                if (shop(sid) == null) return err("店舗が見つかりません");
                String act = p.getOrDefault("act", "");
                if (act.equals("add")) u.favs.add(sid);
                else if (act.equals("delete")) u.favs.remove(sid);
                else return err("act が正しくありません");
                return ok();
            }
            case "/api/news": {
                List<Object> items = new ArrayList<>();
                for (Map<String, Object> n : newsSorted().subList(0, Math.min(news.size(), limit(p)))) {
                    Map<String, Object> r = pushFields(n);
                    r.put("status", u.read.contains(n.get("id")) ? "1" : "0");
                    items.add(r);
                }
                return ok("items", items);
            }
            case "/api/push":
            case "/api/push/detail": {
                String pk = p.get("pk"), pid = p.get("pid");
                Map<String, Object> n = news.stream().filter(x -> x.get("push_key").equals(pk) || x.get("id").equals(pid)).findFirst().orElse(null);
                if (n == null) return err("お知らせが見つかりません");
                String act = p.getOrDefault("act", "");
                if (!act.equals("read") && !act.equals("receive")) return err("act が正しくありません");
                u.received.add((String) n.get("id"));
                if (act.equals("read")) u.read.add((String) n.get("id"));
                if (path.equals("/api/push")) return ok();
                Map<String, Object> r = ok();
                r.putAll(pushFields(n));
                return r;
            }
            case "/api/shop/getprofileitems": {
                if (msid == null) return err("店舗が見つかりません");
                Map<String, Object> r = ok();
                Map<String, Object> prof = (Map<String, Object>) data.get("profile");
                prof.forEach((k, v) -> { if (k.endsWith("_flg")) r.put(k, v); });
                r.put("name_value", u.name); r.put("kana_value", u.kana);
                r.put("birthday_value", u.birthday.replaceAll("\\D", "")); r.put("gender_value", u.gender);
                r.put("user_id", u.userId);
                List<Object> items = new ArrayList<>();
                for (Map<String, Object> q : list(data.get("questions"))) {
                    Map<String, Object> item = new LinkedHashMap<>(q);
                    item.put("value", u.answers.getOrDefault((String) q.get("item_id"), List.of()).stream().map(v -> map("answer", v)).collect(Collectors.toList()));
                    items.add(item);
                }
                r.put("items", items);
                return r;
            }
            case "/api/shop/update-profiles": {
                if (msid == null) return map("status", "404", "message", "店舗が見つかりません");
                List<Map<String, Object>> contents;
                try {
                    contents = list(new Json(p.getOrDefault("contents", "[]")).value());
                } catch (RuntimeException e) {
                    return map("status", "400", "message", "contents が正しくありません");
                }
                profile(u, p);
                Set<Object> known = list(data.get("questions")).stream().map(q -> q.get("item_id")).collect(Collectors.toSet());
                for (Map<String, Object> c : contents) {
                    String id = String.valueOf(c.get("item_id"));
                    List<String> vals = list2(c.get("value")).stream().map(String::valueOf).collect(Collectors.toList());
                    String v0 = vals.isEmpty() ? "" : vals.get(0);
                    switch (id) {
                        case "name" -> u.name = v0;
                        case "kana" -> u.kana = v0;
                        case "birthday" -> u.birthday = birthday(v0);
                        case "gender" -> u.gender = v0;
                        default -> { if (known.contains(id)) u.answers.put(id, vals); }
                    }
                }
                return map("status", "200", "statusCode", "000");
            }
            case "/api/point/barcode": {
                String code = p.getOrDefault("barcode", "");
                if (code.isEmpty()) return err("バーコードがありません");
                u.barcodes.add(p.getOrDefault("barcode_type", "") + ":" + code);
                return ok("count", u.barcodes.size());
            }
        }
        if (path.startsWith("/api/stamp/")) return stampApi(path.substring(11), u, p, msid);
        return null;
    }

    static Acct newAcct() {
        Acct a = new Acct();
        a.userId = String.valueOf(nextUserId++);
        a.code = Long.toString(Math.abs(new Random().nextLong()) % 2821109907456L, 36).toUpperCase();  // up to 8 chars
        a.introKey = "INTRO" + a.userId;
        return a;
    }

    static Object regist(Acct u, Map<String, String> p) {
        Map<String, Object> app = (Map<String, Object>) data.get("app");
        boolean isProfile = Stream.of("name", "kana", "tel", "birthday", "gender", "mail").anyMatch(p::containsKey);
        boolean suggest = false;
        if (isProfile) profile(u, p);
        else {
            if (p.containsKey("rid")) u.rid = p.get("rid");
            if (p.containsKey("ua")) u.ua = p.get("ua");
            u.starts++;
            String ik = p.getOrDefault("introduce_key", "");
            if (u.introducedBy.isEmpty() && !ik.isEmpty() && !ik.equals(u.introKey)
                    && users.values().stream().anyMatch(a -> ik.equals(a.introKey))) u.introducedBy = ik;
            suggest = (u.judge.equals("0") || u.judge.equals("2")) && u.starts - u.judgeAt >= ((Number) app.get("suggest_after")).intValue();
        }
        return ok("name", u.name, "kana", u.kana, "birthday", u.birthday, "gender", u.gender, "tel", u.tel, "mail", u.mail,
                "user_id", u.userId, "suggest_judge", suggest, "suggest_text", app.get("suggest_text"),
                "introduce_type", u.introducedBy.isEmpty() ? "" : app.get("introduce_type"), "introduce_key", u.introducedBy);
    }

    static void profile(Acct u, Map<String, String> p) {
        if (p.containsKey("name")) u.name = p.get("name");
        if (p.containsKey("kana")) u.kana = p.get("kana");
        if (p.containsKey("tel")) u.tel = p.get("tel");
        if (p.containsKey("mail")) u.mail = p.get("mail");
        if (p.containsKey("birthday")) u.birthday = birthday(p.get("birthday"));
        if (p.containsKey("gender")) u.gender = p.get("gender");
    }

    static Object shopList(Acct u, Map<String, String> p) {
        double[] here = null;
        if (p.containsKey("geo")) {
            Matcher m = Pattern.compile("(-?[\\d.]+),(-?[\\d.]+)").matcher(p.get("geo"));
            if (!m.matches()) return err("位置情報を取得できませんでした");
            here = new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))};
        }
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> s : shops) {
            boolean fav = u != null && u.favs.contains(s.get("id"));
            if (!match(s, "state", p.get("state")) || !match(s, "category", p.get("shop_category")) || ("1".equals(p.get("favorite")) && !fav)) continue;
            Map<String, Object> r = map("check", fav ? "1" : "0", "location_distance", "");
            for (String k : List.of("id", "name", "address1", "address2", "state", "lng", "lat", "url", "url2", "business_hours", "holiday", "app_icon", "tel"))
                r.put(k, s.get(k));
            if (here != null) r.put("location_distance", String.format(Locale.ROOT, "%.1f", km(here, s)));
            items.add(r);
        }
        if (here != null) items.sort(Comparator.comparingDouble(r -> Double.parseDouble((String) r.get("location_distance"))));
        return ok("message", "", "items", items);
    }

    /** /api/stamp/...: code, QR, beacon and Wi-Fi stamps on the user's card, its tickets, memo, next date and reset. */
    static Object stampApi(String op, Acct u, Map<String, String> p, Map<String, Object> shop) {
        if (shop == null) return op.equals("codestamp") ? st("401") : err("店舗が見つかりません");
        String sid = (String) shop.get("id"), today = LocalDate.now().toString();
        List<Map<String, Object>> shopCards = cards.stream().filter(c -> c.get("shop_id").equals(sid)).collect(Collectors.toList());
        Map<String, Object> t = u.tickets.stream().filter(x -> x.get("complete_id").equals(p.get("complete_id"))).findFirst().orElse(null);
        switch (op) {
            case "codestamp": return codeStamp(u, p, shop, shopCards, today);
            case "ticket": {
                for (Map<String, Object> c : shopCards) {
                    Card card = u.cards.computeIfAbsent((String) c.get("seq"), k -> new Card());
                    if (card.total < max(c)) continue;
                    card.total = 0;
                    u.tickets.add(map("complete_id", String.valueOf(nextTicket++), "shop_id", sid, "seq", c.get("seq"), "used", false));
                }
                return ok("items", u.tickets.stream().filter(x -> x.get("shop_id").equals(sid)).collect(Collectors.toList()));
            }
            case "usestamp":
                if (t == null) return err("特典が見つかりません");
                if ((Boolean) t.get("used")) return st("501");
                if (!p.getOrDefault("code", "").equals(shop((String) t.get("shop_id")).get("stamp_code"))) return st("204");
                t.put("used", true);
                return ok();
            case "privilegedel":
                if (t == null) return err("特典が見つかりません");
                u.tickets.remove(t);
                return ok();
            case "registmemo": u.memo.put(sid, p.getOrDefault("memo", "")); return ok();
            case "registnextdate": {
                String d = date(p.getOrDefault("date", "").replace('/', '-'));
                if (d == null) return err("日付が正しくありません");
                u.nextDate.put(sid, d);
                return ok();
            }
            case "deletenextdate": u.nextDate.remove(sid); return ok();
            case "stampreset":
                for (Map<String, Object> c : shopCards) u.cards.remove((String) c.get("seq"));
                return ok();
        }
        return null;
    }

    static Object codeStamp(Acct u, Map<String, String> p, Map<String, Object> shop, List<Map<String, Object>> shopCards, String today) {
        long now = System.currentTimeMillis();
        if (u.lockUntil > now) return u.wrong >= 5 ? st("602") : wrongCode(u, now);   // tries while locked count too
        String seq = p.getOrDefault("seq", "");
        Map<String, Object> c = shopCards.stream().filter(x -> seq.isEmpty() || seq.equals("null") || x.get("seq").equals(seq)).findFirst().orElse(null);
        String type = p.getOrDefault("type", ""), code = p.getOrDefault("code", "");
        Map<String, Object> beacon = (Map<String, Object>) shop.get("beacon");
        int n = 1;
        boolean cancel = false;
        switch (type) {
            case "1" -> {
                Matcher m = Pattern.compile("(-?)(\\d*)(\\d{4})").matcher(code);
                if (!m.matches() || !m.group(3).equals(shop.get("stamp_code"))) return wrongCode(u, now);
                cancel = !m.group(1).isEmpty();
                n = m.group(2).isEmpty() ? 1 : Integer.parseInt(m.group(2));
                if (n < 1) return wrongCode(u, now);
            }
            case "2" -> { if (!code.equals(shop.get("qr"))) return wrongCode(u, now); }
            case "3" -> {
                if (!p.getOrDefault("uuid", "").equalsIgnoreCase((String) beacon.get("uuid")) || !beacon.get("major_id").equals(p.get("major_id"))
                        || !beacon.get("minor_id").equals(p.get("minor_id"))) return st("401");
            }
            case "4" -> { if (!p.getOrDefault("ssid", "").replaceAll("^\"|\"$", "").equals(shop.get("ssid"))) return st("401"); }
            default -> { return err("type が正しくありません"); }
        }
        u.wrong = 0;
        if (c == null || LocalDate.parse((String) c.get("until")).isBefore(LocalDate.now())) return st("401");
        Card card = u.cards.computeIfAbsent((String) c.get("seq"), k -> new Card());
        int max = max(c);
        if (cancel) card.total = Math.max(0, card.total - n);
        else {
            if (card.total >= max) return st("501");
            if (type.equals("1") && !card.codes.add(today + "|" + code)) return st("402");
            if (!type.equals("1") && card.deviceDay.equals(today)) return st("403");
            if (!type.equals("1")) card.deviceDay = today;
            card.total = Math.min(max, card.total + n);
        }
        return ok("total", card.total, "remaining", max - card.total, "comp_flg", card.total >= max, "seq", c.get("seq"));
    }

    static Object wrongCode(Acct u, long now) {
        u.wrong++;
        if (u.wrong >= 5) { u.lockUntil = now + 24 * 3600_000L; return st("602"); }
        if (u.wrong >= 3) { u.lockUntil = now + 10 * 60_000L; return st("601"); }
        return st("401");
    }

    /** Tiny pages for /sp/... and /app/...; the handover pages show the member id and restore code, stamp pages the card (and the ticket page its tickets). */
    static String page(String path, Map<String, String> p) {
        Acct u = users.get(p.getOrDefault("uid", ""));
        StringBuilder b = new StringBuilder("<html><head><title>" + path + "</title></head><body><h1>" + path + "</h1>");
        if (u != null && path.startsWith("/sp/setting/handover"))
            b.append("<p id=\"user_id\">").append(u.userId).append("</p><p id=\"code\">").append(u.code).append("</p>");
        if (u != null && path.startsWith("/sp/stamp")) {
            String sid = p.getOrDefault("sid", "");
            for (Map<String, Object> c : cards) if (c.get("shop_id").equals(sid))
                b.append("<p class=\"card\">").append(c.get("seq")).append(":").append(u.cards.getOrDefault((String) c.get("seq"), new Card()).total).append("</p>");
            b.append("<p id=\"memo\">").append(u.memo.getOrDefault(sid, "")).append("</p><p id=\"next\">").append(u.nextDate.getOrDefault(sid, "")).append("</p>");
            if (path.startsWith("/sp/stamp/ticket")) for (Map<String, Object> t : u.tickets) if (t.get("shop_id").equals(sid))
                b.append("<p class=\"ticket\">").append(t.get("complete_id")).append(":").append(t.get("used")).append("</p>");
        }
        return b.append("</body></html>\n").toString();
    }

    // ---- helpers

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = map("statusCode", "000", "message", "");
        m.putAll(map(kv));
        return m;
    }

    static Map<String, Object> st(String code) { return map("statusCode", code, "message", ""); }

    static Map<String, Object> err(String message) { return map("statusCode", "801", "message", message); }

    static List<Map<String, Object>> list(Object o) { return (List<Map<String, Object>>) o; }

    static List<Object> list2(Object o) { return o == null ? List.of() : (List<Object>) o; }

    static String str(Map<String, Object> m, String k) { return String.valueOf(m.getOrDefault(k, "")); }

    static Map<String, Object> shop(String id) { return shops.stream().filter(s -> s.get("id").equals(id)).findFirst().orElse(null); }

    static boolean match(Map<String, Object> s, String field, String want) { return want == null || want.isEmpty() || want.equals(s.get(field)); }

    static int max(Map<String, Object> card) { return ((Number) card.get("max")).intValue(); }

    static int limit(Map<String, String> p) {
        try { return Integer.parseInt(p.getOrDefault("limit_count", "99999")); } catch (NumberFormatException e) { return 99999; }
    }

    static List<Map<String, Object>> newsSorted() {
        return news.stream().sorted(Comparator.comparing((Map<String, Object> n) -> (String) n.get("send_date")).reversed()).collect(Collectors.toList());
    }

    static Map<String, Object> pushFields(Map<String, Object> n) {
        Map<String, Object> r = map("id", n.get("id"), "push_id", n.get("id"), "shop_id", n.get("shop_id"), "shop_name", shop((String) n.get("shop_id")).get("name"));
        for (String k : List.of("comment", "send_date", "contents_id", "contents_type", "push_key", "link", "title")) r.put(k, n.getOrDefault(k, ""));
        return r;
    }

    /** "yyyy-M-d" (any padding) as "yyyy-MM-dd", or null. */
    static String date(String s) {
        Matcher m = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})").matcher(s);
        try {
            return m.matches() ? LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))).toString() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A birthday as sent ("1990-01-15" or "19900115") kept as "yyyy-MM-dd"; anything else as sent. */
    static String birthday(String s) {
        String d = s.matches("\\d{8}") ? s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6) : s;
        return date(d) != null ? date(d) : s;
    }

    static double km(double[] a, Map<String, Object> s) {
        double la1 = Math.toRadians(a[0]), la2 = Math.toRadians(Double.parseDouble((String) s.get("lat")));
        double dLa = la2 - la1, dLo = Math.toRadians(Double.parseDouble((String) s.get("lng")) - a[1]);
        double h = Math.pow(Math.sin(dLa / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLo / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    /** Minimal JSON: parse to Map/List/String/Number/Boolean/null, and write the same back. */
    static class Json {
        final String s;
        int i;

        Json(String s) { this.s = s; }

        Object value() {
            Object v = read();
            ws();
            if (i != s.length()) throw new IllegalArgumentException("JSON: trailing text at " + i);
            return v;
        }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        Object read() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("JSON: unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++; ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws();
                    String k = (String) read();
                    ws(); expect(':');
                    m.put(k, read());
                    ws();
                    if (s.charAt(i++) == '}') return m;
                    if (s.charAt(i - 1) != ',') throw new IllegalArgumentException("JSON: , or } expected at " + i);
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++; ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(read());
                    ws();
                    if (s.charAt(i++) == ']') return l;
                    if (s.charAt(i - 1) != ',') throw new IllegalArgumentException("JSON: , or ] expected at " + i);
                }
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                i++;
                while (s.charAt(i) != '"') {
                    char ch = s.charAt(i++);
                    if (ch != '\\') { b.append(ch); continue; }
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n' -> b.append('\n');
                        case 't' -> b.append('\t');
                        case 'r' -> b.append('\r');
                        case 'b' -> b.append('\b');
                        case 'f' -> b.append('\f');
                        case 'u' -> { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                        default -> b.append(e);
                    }
                }
                i++;
                return b.toString();
            }
            for (String w : new String[]{"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(st, i);
            if (num.isEmpty()) throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + st);
            return num.matches("-?\\d+") ? (Object) Long.parseLong(num) : (Object) Double.parseDouble(num);
        }

        void expect(char c) {
            if (s.charAt(i++) != c) throw new IllegalArgumentException("JSON: '" + c + "' expected at " + (i - 1));
        }

        static String write(Object o) {
            if (o == null) return "null";
            if (o instanceof Map<?, ?> m)
                return m.entrySet().stream().map(e -> write(String.valueOf(e.getKey())) + ":" + write(e.getValue())).collect(Collectors.joining(",", "{", "}"));
            if (o instanceof Collection<?> l) return l.stream().map(Json::write).collect(Collectors.joining(",", "[", "]"));
            if (o instanceof Number || o instanceof Boolean) return o.toString();
            StringBuilder b = new StringBuilder("\"");
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            return b.append('"').toString();
        }
    }
}
