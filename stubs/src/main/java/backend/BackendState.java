// Stand-in for the app's backend (written from the app's callers): the in-memory state of one
// server instance, every app action and the staff operations. Catalogue data comes from the data file.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

class BackendState {
    private static final String[] ORDER_STATUS = {"", "待接單", "待收貨", "待確認", "已完成", "已取消"};

    static class Member { String username, password, email, telephone, code, nickname = "", selfDesc = "", userface = ""; int gender, points; }
    static class Parcel { String id, number, express, goods, date; int status; Member owner; }
    static class Address { String id, name, telephone, address; boolean isDefault; Member owner; }
    static class Coupon { String id, name, expire; double condition, amount, discount; int type; boolean used; Member owner; }
    static class Point { String description, date; int type, total; Member owner; }
    static class Order {
        String code, date, delivery, estimate, environment, remarks, voucher = "", name, telephone, address;
        int status = 1, payment, quantity;
        boolean install;
        double freight, goods, off;
        Coupon coupon;
        Member owner;
        List<Parcel> parcels = new ArrayList<>();
        List<Object> products = new ArrayList<>(), histories = new ArrayList<>();
    }

    private final BackendServer server;
    private final JsonObject data;
    private final Random random = new Random();
    private final Map<String, Member> tokens = new HashMap<>(); // token -> bound member, or null
    private final Map<String, Member> members = new LinkedHashMap<>(); // by login name
    private final Map<String, String> mailCodes = new HashMap<>(); // email -> code
    // Newest first, so the lists come out in the order the app shows them.
    private final List<Parcel> parcels = new ArrayList<>();
    private final List<Address> addresses = new ArrayList<>();
    private final List<Coupon> coupons = new ArrayList<>();
    private final List<Point> points = new ArrayList<>();
    private final List<Order> orders = new ArrayList<>();
    private int seq;

    BackendState(BackendServer server, JsonObject data) {
        this.server = server;
        this.data = data;
    }

    Member member(String token) {
        return token == null ? null : tokens.get(token);
    }

    Object action(String action, Map<String, String> p) {
        try {
            Object reply = guestAction(action, p);
            if (reply != null) return reply;
            Member m = member(p.get("token"));
            if (m == null) return map("success", false, "error_code", 3);
            reply = memberAction(action, p, m);
            return reply != null ? reply : map("success", false, "error_code", 1);
        } catch (RuntimeException e) { // a malformed or missing field
            return map("success", false, "error_code", 1);
        }
    }

    private Object guestAction(String action, Map<String, String> p) {
        String token = p.get("token");
        switch (action) {
            case "base/getToken":
                if (token == null || !tokens.containsKey(token)) tokens.put(token = UUID.randomUUID().toString().replace("-", ""), null);
                return ok(map("token", token, "is_login", tokens.get(token) != null));
            case "base/getSystemInfo":
                return ok(map("whatsapp_phone", data.get("whatsapp_phone").getAsString(), "warehouse", data.get("warehouse")));
            case "account/checkUsername":
                return ok(map("exists", members.containsKey(p.get("username"))));
            case "account/registerEmailCode":
            case "account/forgetEmailCode": {
                String email = p.getOrDefault("email", "");
                if (!email.contains("@")) return fail("請輸入正確的郵箱");
                if (action.equals("account/forgetEmailCode") && byEmail(email) == null) return fail("該郵箱尚未註冊");
                String code = String.valueOf(100000 + random.nextInt(900000));
                mailCodes.put(email, code);
                server.log("mail to " + email + ": code " + code);
                return ok(map());
            }
            case "account/register": {
                String name = p.getOrDefault("username", ""), pw = p.getOrDefault("password", "");
                if (name.isEmpty()) return fail("請輸入用戶名");
                if (members.containsKey(name)) return fail("該用戶名已被註冊");
                if (!p.getOrDefault("email_code", "").equals(mailCodes.get(p.get("email")))) return fail("驗證碼錯誤");
                if (pw.isEmpty() || !pw.equals(p.get("confirm_password"))) return fail("兩次輸入的密碼不一致");
                Member m = new Member();
                m.username = name;
                m.password = pw;
                m.email = p.getOrDefault("email", "");
                m.telephone = p.getOrDefault("telephone", "");
                m.code = "CT" + (100001 + members.size());
                members.put(name, m);
                mailCodes.remove(m.email);
                for (JsonElement e : data.getAsJsonArray("coupons")) {
                    JsonObject o = e.getAsJsonObject();
                    Coupon c = new Coupon();
                    c.id = id();
                    c.owner = m;
                    c.name = o.get("name").getAsString();
                    c.condition = o.get("condition").getAsDouble();
                    c.type = o.get("type").getAsInt();
                    c.amount = o.get("amount").getAsDouble();
                    c.discount = o.get("discount").getAsDouble();
                    c.expire = LocalDate.now().plusDays(o.get("days").getAsInt()).toString();
                    coupons.add(c);
                }
                return ok(map());
            }
            case "account/resetPassword": {
                String email = p.getOrDefault("email", ""), pw = p.getOrDefault("password", "");
                if (!p.getOrDefault("email_code", "").equals(mailCodes.get(email))) return fail("驗證碼錯誤");
                if (pw.isEmpty() || !pw.equals(p.get("confirm_password"))) return fail("兩次輸入的密碼不一致");
                Member m = byEmail(email);
                if (m == null) return fail("該郵箱尚未註冊");
                m.password = pw;
                mailCodes.remove(email);
                return ok(map());
            }
            case "account/loginWithUsernamePassword": {
                Member m = members.get(p.get("username"));
                if (m == null || !m.password.equals(p.get("password"))) return fail("賬號或密碼錯誤");
                if (token == null || token.isEmpty() || token.equals("null")) return fail("登錄失敗，請稍後重試");
                tokens.put(token, m);
                return ok(map());
            }
            case "product/getLists":
                return ok(page(list("products"), p).stream().map(e -> map("id", str(e, "id"), "name", str(e, "name"),
                        "image", str(e, "image"), "price", str(e, "price"))).collect(Collectors.toList()));
            case "product/getInfo": {
                JsonObject e = find("products", p.get("id"));
                if (e == null) return fail("未找到該商品");
                return ok(map("name", str(e, "name"), "summary", str(e, "summary"), "description", str(e, "description"),
                        "price", str(e, "price"), "images", e.get("images"), "attributes", e.get("attributes")));
            }
            case "express/getLists":
                return ok(data.get("express"));
            case "delivery/getLists":
                return ok(data.get("deliveries"));
            case "environment/getLists":
                return ok(data.get("environments"));
            case "notice/getLists":
                return ok(page(list("notices"), p));
            case "notice/getInfo": {
                JsonObject e = find("notices", p.get("id"));
                if (e == null) return fail("未找到該公告");
                return ok(map("title", str(e, "title"), "date", str(e, "date"), "content", str(e, "content")));
            }
            case "device/androidUpdate": {
                JsonObject latest = data.getAsJsonObject("latest_version");
                if (compareVersions(latest.get("version").getAsString(), p.getOrDefault("version", "")) <= 0) return ok(map("update", false));
                return ok(map("update", true, "url", server.baseUrl() + "/download/" + latest.get("name").getAsString() + ".apk"));
            }
            case "device/log":
                server.log("device log (device " + p.get("device") + ", version " + p.get("version") + ", token " + token + "): " + p.get("log"));
                return ok(map());
            case "order/queryOrderByCode": {
                Order o = first(orders, x -> x.code.equals(p.get("code")));
                if (o == null) return fail("未找到該訂單");
                return ok(map("status_text", ORDER_STATUS[o.status], "delivery_name", o.delivery, "estimate_receive_date", o.estimate,
                        "quantity", String.valueOf(o.parcels.size() + o.quantity), "histories", o.histories));
            }
            default:
                return null;
        }
    }

    private Object memberAction(String action, Map<String, String> p, Member m) {
        switch (action) {
            case "account/logout":
                tokens.put(p.get("token"), null);
                return ok(map());
            case "member/getUserInfo":
                return ok(map("code", m.code, "username", m.nickname.isEmpty() ? m.username : m.nickname, "userface", m.userface,
                        "points", String.valueOf(m.points), "email", m.email, "gender", m.gender,
                        "coupon_number", String.valueOf(coupons.stream().filter(c -> c.owner == m && !c.used && !expired(c)).count()),
                        "self_desc", m.selfDesc));
            case "member/alterUserInfo":
                if (p.containsKey("gender")) {
                    int g = Integer.parseInt(p.get("gender"));
                    if (g < 0 || g > 2) return fail("請選擇性別");
                    m.gender = g;
                }
                if (p.containsKey("nickname")) m.nickname = p.get("nickname");
                if (p.containsKey("email")) m.email = p.get("email");
                if (p.containsKey("self_desc")) m.selfDesc = p.get("self_desc");
                if (p.containsKey("userface")) m.userface = p.get("userface");
                return ok(map());
            case "member/alterLoginPassword": {
                String pw = p.getOrDefault("new_password", "");
                if (!m.password.equals(p.get("old_password"))) return fail("原密碼錯誤");
                if (pw.isEmpty() || !pw.equals(p.get("confirm_password"))) return fail("兩次輸入的密碼不一致");
                m.password = pw;
                return ok(map());
            }
            case "address/getLists":
                return ok(addresses.stream().filter(x -> x.owner == m).map(x -> map("id", x.id, "name", x.name,
                        "telephone", x.telephone, "address", x.address, "is_default", x.isDefault)).collect(Collectors.toList()));
            case "address/insert":
            case "address/alter": {
                Address x = action.equals("address/insert") ? new Address() : address(m, p.get("id"));
                if (x == null) return fail("未找到該地址");
                String name = p.getOrDefault("name", ""), tel = p.getOrDefault("telephone", ""), addr = p.getOrDefault("address", "");
                if (name.isEmpty() || tel.isEmpty() || addr.isEmpty()) return fail("請填寫完整的收貨信息");
                if (x.id == null) {
                    x.id = id();
                    x.owner = m;
                    addresses.add(x);
                }
                x.name = name;
                x.telephone = tel;
                x.address = addr;
                x.isDefault = "1".equals(p.get("is_default"));
                if (x.isDefault) addresses.stream().filter(y -> y.owner == m && y != x).forEach(y -> y.isDefault = false);
                return ok(map());
            }
            case "address/delete": {
                Address x = address(m, p.get("id"));
                if (x == null) return fail("未找到該地址");
                addresses.remove(x);
                return ok(map());
            }
            case "package/getLists": {
                String s = p.getOrDefault("status", "0");
                List<Parcel> list = parcels.stream().filter(x -> x.owner == m && (s.equals("1") ? x.status == 1
                        : s.equals("2") ? x.status == 2 : true)).collect(Collectors.toList());
                return ok(page(list, p).stream().map(x -> map("id", x.id, "number", x.number, "express_name", x.express,
                        "goods_name", x.goods, "status", x.status, "insert_date", x.date)).collect(Collectors.toList()));
            }
            case "package/getInfo": {
                Parcel x = parcel(m, p.get("id"));
                if (x == null) return fail("未找到該包裹");
                return ok(map("number", x.number, "express_name", x.express, "goods_name", x.goods, "insert_date", x.date, "status", x.status));
            }
            case "package/insert": {
                String number = p.getOrDefault("number", "").trim(), goods = p.getOrDefault("goods_name", "");
                JsonObject express = find("express", p.get("express_id"));
                if (number.isEmpty()) return fail("請輸入快遞單號");
                if (express == null) return fail("請選擇快遞公司");
                if (goods.isEmpty()) return fail("請輸入物品名稱");
                Parcel x = new Parcel();
                x.id = id();
                x.owner = m;
                x.number = number;
                x.express = str(express, "name");
                x.goods = goods;
                x.date = now();
                x.status = 1;
                parcels.add(0, x);
                return ok(map());
            }
            case "package/cancel": {
                Parcel x = parcel(m, p.get("id"));
                if (x == null) return fail("未找到該包裹");
                if (x.status != 1) return fail("只有未入倉的包裹可以取消");
                x.status = 4;
                return ok(map());
            }
            case "package/delete": {
                Parcel x = parcel(m, p.get("id"));
                if (x == null) return fail("未找到該包裹");
                if (x.status == 2) return fail("包裹在倉庫中，不能刪除");
                parcels.remove(x);
                return ok(map());
            }
            case "coupon/getLists": {
                String s = p.getOrDefault("status", "1");
                List<Coupon> list = coupons.stream().filter(c -> c.owner == m && (s.equals("2") ? c.used
                        : !c.used && expired(c) == s.equals("3"))).collect(Collectors.toList());
                return ok(page(list, p).stream().map(this::coupon).collect(Collectors.toList()));
            }
            case "point/getLists":
                return ok(page(points.stream().filter(x -> x.owner == m).collect(Collectors.toList()), p).stream().map(x -> map(
                        "description", x.description, "date", x.date, "type", x.type, "total", String.valueOf(x.total))).collect(Collectors.toList()));
            case "order/getLists":
                return ok(page(orders.stream().filter(o -> o.owner == m).collect(Collectors.toList()), p).stream().map(o -> map(
                        "order_code", o.code, "quantity", String.valueOf(o.parcels.size() + o.quantity), "delivery", o.delivery,
                        "insert_date", o.date, "status", o.status)).collect(Collectors.toList()));
            case "order/insert":
                return insertOrder(p, m);
            case "order/getAvailableCouponLists":
                return ok(coupons.stream().filter(c -> c.owner == m && !c.used && !expired(c)).map(this::coupon).collect(Collectors.toList()));
        }
        if (!action.startsWith("order/")) return null;
        Order o = first(orders, x -> x.owner == m && x.code.equals(p.get("code")));
        if (o == null) return fail("未找到該訂單");
        boolean open = o.status == 1 || o.status == 3;
        switch (action) {
            case "order/getInfo":
                return ok(orderInfo(o));
            case "order/useCoupon": {
                Coupon c = first(coupons, x -> x.owner == m && x.id.equals(p.get("customer_coupon_id")));
                if (!open || o.coupon != null) return fail("該訂單不能使用優惠券");
                if (c == null || c.used || expired(c)) return fail("該優惠券不可用");
                double before = o.freight + o.goods;
                if (before < c.condition) return fail("訂單金額未滿" + money(c.condition) + "，不能使用該優惠券");
                o.off = Math.round((c.type == 1 ? Math.min(c.amount, before) : before * (1 - c.discount / 10)) * 100) / 100.0;
                o.coupon = c;
                c.used = true;
                history(o, "已使用優惠券：" + c.name);
                return ok(map());
            }
            case "order/transferVoucher": {
                String url = p.getOrDefault("transfer_voucher", "");
                if (!open || o.payment != 2) return fail("該訂單不能上傳轉賬憑證");
                if (url.isEmpty() || url.equals("null")) return fail("請上傳轉賬憑證");
                o.voucher = url;
                history(o, "已上傳轉賬憑證");
                return ok(map());
            }
            case "order/confirmReceive": {
                if (o.status != 2) return fail("訂單尚未發貨，不能確認收貨");
                o.status = 4;
                history(o, "已確認收貨，訂單完成");
                int earned = (int) total(o);
                if (earned > 0) addPoints(m, 1, earned, "訂單" + o.code + "完成獎勵");
                return ok(map());
            }
            case "order/cancel": {
                if (!open) return fail("該訂單已發貨，不能取消");
                o.status = 5;
                o.parcels.forEach(x -> x.status = 2);
                history(o, "訂單已取消");
                return ok(map());
            }
        }
        return null;
    }

    private Object insertOrder(Map<String, String> p, Member m) {
        Order o = new Order();
        for (JsonElement e : array(p.get("packages"))) {
            Parcel x = parcel(m, e.getAsString());
            if (x == null || x.status != 2 || o.parcels.contains(x)) return fail("所選包裹不在倉庫中，不能打包");
            o.parcels.add(x);
        }
        for (JsonElement e : array(p.get("products"))) {
            JsonObject item = e.getAsJsonObject(), product = find("products", item.get("id").getAsString());
            int qty = Integer.parseInt(item.get("quantity").getAsString());
            if (product == null || qty <= 0) return fail("所選商品不可用");
            double price = Double.parseDouble(str(product, "price"));
            o.goods += price * qty;
            o.quantity += qty;
            o.products.add(map("name", str(product, "name"), "image", str(product, "image"), "price", money(price),
                    "quantity", String.valueOf(qty), "total", money(price * qty)));
        }
        if (o.parcels.isEmpty() && o.products.isEmpty()) return fail("請選擇要打包的包裹或商品");
        Address ad = address(m, p.get("customer_address_id"));
        if (ad == null) return fail("請選擇收貨地址");
        o.owner = m;
        o.code = "TO" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%04d", orders.size() + 1);
        o.date = now();
        o.name = ad.name;
        o.telephone = ad.telephone;
        o.address = ad.address;
        o.delivery = names(p.get("deliveries"));
        o.environment = names(p.get("environments"));
        o.estimate = p.getOrDefault("estimate_receive_date", "");
        o.remarks = p.getOrDefault("remarks", "");
        o.payment = "2".equals(p.get("payment")) ? 2 : 1;
        o.install = "1".equals(p.get("is_install_serve"));
        o.freight = data.get("freight_per_package").getAsDouble() * o.parcels.size();
        o.parcels.forEach(x -> x.status = 3);
        history(o, "訂單已提交，等待倉庫接單");
        orders.add(0, o);
        return ok(map("code", o.code));
    }

    private Map<String, Object> orderInfo(Order o) {
        List<Object> subtotal = new ArrayList<>();
        subtotal.add(map("name", "運費", "amount", money(o.freight)));
        if (!o.products.isEmpty()) subtotal.add(map("name", "商品", "amount", money(o.goods)));
        if (o.coupon != null) subtotal.add(map("name", "優惠券", "amount", "-" + money(o.off)));
        boolean open = o.status == 1 || o.status == 3;
        return map("code", o.code, "status", o.status, "status_text", ORDER_STATUS[o.status], "insert_date", o.date,
                "histories", o.histories, "receive", map("name", o.name, "telephone", o.telephone, "address", o.address),
                "delivery_name", o.delivery, "estimate_receive_date", o.estimate, "environment_name", o.environment,
                "payment_text", o.payment == 2 ? "轉賬" : "到付", "install_text", o.install ? "是" : "否", "remarks", o.remarks,
                "total", money(total(o)), "subtotal", subtotal, "transfer_voucher", o.voucher,
                "packages", o.parcels.stream().map(x -> map("number", x.number, "express_name", x.express, "goods_name", x.goods)).collect(Collectors.toList()),
                "products", o.products,
                "buttons", map("show_receive", o.status == 2, "show_voucher", open && o.payment == 2,
                        "show_coupon", open && o.coupon == null, "show_cancel", open));
    }

    /** Staff operations (no sign): package/arrive, order/accept, order/ship, points. */
    Object staff(String op, Map<String, String> q) {
        try {
            switch (op) {
                case "package/arrive": {
                    List<Parcel> list = parcels.stream().filter(x -> x.status == 1 && x.number.equals(q.get("number"))).collect(Collectors.toList());
                    if (list.isEmpty()) return fail("未找到未入倉的包裹");
                    list.forEach(x -> x.status = 2);
                    server.log("staff: package " + q.get("number") + " arrived");
                    return ok(map());
                }
                case "order/accept":
                case "order/ship": {
                    boolean accept = op.equals("order/accept");
                    Order o = first(orders, x -> x.code.equals(q.get("code")));
                    if (o == null) return fail("未找到該訂單");
                    if (o.status != (accept ? 1 : 3)) return fail(accept ? "訂單不是待接單狀態" : "訂單不是待確認狀態");
                    o.status = accept ? 3 : 2;
                    history(o, accept ? "倉庫已接單，正在打包" : "訂單已發貨，正在配送");
                    server.log("staff: order " + o.code + (accept ? " accepted" : " shipped"));
                    return ok(map());
                }
                case "points": {
                    Member m = members.get(q.get("username"));
                    int type = Integer.parseInt(q.getOrDefault("type", "1")), total = Integer.parseInt(q.get("total"));
                    if (m == null) return fail("未找到該會員");
                    if (type != 1 && type != 2 || total <= 0) return fail("參數錯誤");
                    if (type == 2 && m.points < total) return fail("積分不足");
                    addPoints(m, type, total, q.getOrDefault("description", ""));
                    server.log("staff: points " + (type == 1 ? "+" : "-") + total + " for " + m.username);
                    return ok(map());
                }
            }
        } catch (RuntimeException ignored) {
            // falls through to the parameter error
        }
        return map("success", false, "error_code", 1);
    }

    private void addPoints(Member m, int type, int total, String description) {
        Point x = new Point();
        x.owner = m;
        x.type = type;
        x.total = total;
        x.description = description;
        x.date = now();
        points.add(0, x);
        m.points += type == 1 ? total : -total;
    }

    private Map<String, Object> coupon(Coupon c) {
        return map("id", c.id, "name", c.name, "condition", c.condition, "type", c.type, "amount", plain(c.amount),
                "discount", plain(c.discount), "expire_date", c.expire);
    }

    private void history(Order o, String text) {
        o.histories.add(0, map("text", text, "date", now()));
    }

    private static double total(Order o) {
        return o.freight + o.goods - o.off;
    }

    private static boolean expired(Coupon c) {
        return c.expire.compareTo(LocalDate.now().toString()) < 0;
    }

    private Member byEmail(String email) {
        return first(new ArrayList<>(members.values()), x -> x.email.equals(email));
    }

    private Parcel parcel(Member m, String id) {
        return first(parcels, x -> x.owner == m && x.id.equals(id));
    }

    private Address address(Member m, String id) {
        return first(addresses, x -> x.owner == m && x.id.equals(id));
    }

    private List<JsonObject> list(String key) {
        List<JsonObject> list = new ArrayList<>();
        data.getAsJsonArray(key).forEach(e -> list.add(e.getAsJsonObject()));
        return list;
    }

    private JsonObject find(String key, String id) {
        return first(list(key), e -> str(e, "id").equals(id));
    }

    private String id() {
        return String.valueOf(++seq);
    }

    /** The JSON array in a field, or an empty one for "", "null" or a missing field. */
    private static JsonArray array(String text) {
        JsonElement e = text == null || text.isEmpty() ? null : JsonParser.parseString(text);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static String names(String text) {
        List<String> list = new ArrayList<>();
        array(text).forEach(e -> list.add(str(e.getAsJsonObject(), "name")));
        return String.join("、", list);
    }

    private static String str(JsonObject o, String key) {
        return o.get(key).getAsString();
    }

    private static <T> T first(List<T> list, Predicate<T> test) {
        return list.stream().filter(test).findFirst().orElse(null);
    }

    private static <T> List<T> page(List<T> all, Map<String, String> p) {
        int page = Math.max(1, Integer.parseInt(p.getOrDefault("page", "1"))), limit = Math.max(1, Integer.parseInt(p.getOrDefault("limit", "10")));
        int from = Math.min(all.size(), (page - 1) * limit);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + limit)));
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(number(i < x.length ? x[i] : ""), number(i < y.length ? y[i] : ""));
            if (d != 0) return d;
        }
        return 0;
    }

    private static int number(String part) {
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private static String money(double d) {
        return String.format(Locale.US, "%.2f", d);
    }

    private static String plain(double d) {
        return java.math.BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    static Map<String, Object> ok(Object data) {
        return map("success", true, "data", data);
    }

    static Map<String, Object> fail(String text) {
        return map("success", false, "error_code", 1000, "error_text", text);
    }
}
