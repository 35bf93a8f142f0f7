package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's own backend server (the host named by R.string.partner_server_test_url):
 * the OAuth implicit grant, the /api/v1 JSON API, the web pages the app opens, the club news RSS
 * feed, a link shortener and images. State is in memory, seeded from stubs/backend/data.json
 * (system property backend.data overrides the path).
 */
public class BackendServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final long DAY = 86400000L;
    static final String NOTIF_SETTINGS = "{\"ReceiveSettings\":{\"ReceiveEmail\":true,\"ReceivePush\":true,"
            + "\"Email\":{\"CommissionImport\":true,\"EarnDrawTickets\":true},\"Push\":{\"CommissionImport\":true}}}";

    final SecureRandom random = new SecureRandom();
    final long started = System.currentTimeMillis();
    final JsonObject data;
    final HttpServer http;
    final ExecutorService pool = Executors.newCachedThreadPool();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, User> webLogins = new HashMap<>();
    final Map<String, String> shortLinks = new HashMap<>();
    final Map<String, Object[]> images = new HashMap<>();
    /** E-mails the server would send, and partner click-throughs, newest last. */
    public final List<JsonObject> outbox = new ArrayList<>(), clicks = new ArrayList<>();

    static class Session {
        String token, trackingId, campaign;
        User user;
        /** Linked push ids, each to the e-mail of the member signed in when it was linked ("" before sign-in). */
        final Map<String, String> devices = new LinkedHashMap<>();
        final List<JsonObject> events = new ArrayList<>();
    }

    static class User {
        String id, name, email, password, image, charity;
        long num, created;
        Long facebookId, lastFacebook, lastTwitter;
        JsonElement isMale, birthday;
        JsonObject notif = JsonParser.parseString(NOTIF_SETTINGS).getAsJsonObject(), winnerDetails;
        Integer tickets;
        int bonus;
        final List<JsonObject> purchases = new ArrayList<>(), codes = new ArrayList<>();
    }

    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static class Res {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Res(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Res header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    class Req {
        final HttpExchange ex;
        final String method, path, base;
        final Map<String, String> query;
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String p = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT);
            path = p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
            query = parse(ex.getRequestURI().getRawQuery());
            body = readAll(ex.getRequestBody());
            String host = header("Host");
            base = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JsonObject json() {
            if (text().trim().isEmpty()) return new JsonObject();
            try {
                return JsonParser.parseString(text()).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new Fail(400, "The request is invalid.");
            }
        }

        String cookie(String name) {
            String all = header("Cookie");
            if (all != null) for (String c : all.split(";")) {
                int eq = c.indexOf('=');
                if (eq > 0 && c.substring(0, eq).trim().equals(name)) return c.substring(eq + 1).trim();
            }
            return null;
        }

        Res ok(JsonElement result) {
            return new Res(200, "application/json; charset=utf-8",
                    GSON.toJson(absolute(result.deepCopy(), base)).getBytes(StandardCharsets.UTF_8));
        }
    }

    BackendServer(int port, JsonObject data) throws IOException {
        this.data = data;
        for (JsonElement e : data.getAsJsonArray("Users")) {
            JsonObject o = e.getAsJsonObject();
            User u = newUser(str(o, "Id"), str(o, "UserName"), str(o, "Email"), str(o, "Password"));
            u.created = started - o.get("CreatedDaysAgo").getAsLong() * DAY;
            for (JsonElement pe : o.getAsJsonArray("Purchases")) {
                JsonObject p = pe.getAsJsonObject().deepCopy();
                p.addProperty("PurchaseDate", date(started - (long) (p.remove("DaysAgo").getAsDouble() * DAY)));
                p.add("Partner", partner(p.remove("PartnerId").getAsString()));
                u.purchases.add(p);
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public static BackendServer start(int port) throws IOException {
        String file = System.getProperty("backend.data", "stubs/backend/data.json");
        String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        return new BackendServer(port, JsonParser.parseString(text).getAsJsonObject());
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** Each app install's state by its token: tracking id, campaign cookie, member, linked devices, tracked actions. */
    public synchronized JsonObject state() {
        JsonObject all = new JsonObject();
        for (Session s : sessions.values())
            all.add(s.token, obj("TrackingId", s.trackingId, "Campaign", s.campaign, "User", s.user == null ? null : s.user.email,
                    "Devices", s.devices, "Events", s.events));
        return all;
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
        System.out.println("Backend stand-in on http://127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }

    void handle(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req r = new Req(ex);
            synchronized (this) {
                res = route(r);
            }
        } catch (Fail f) {
            res = new Res(f.status, "application/json; charset=utf-8", GSON.toJson(obj("Message", f.getMessage())).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            res = new Res(500, "application/json; charset=utf-8", "{\"Message\":\"An error has occurred.\"}".getBytes(StandardCharsets.UTF_8));
        }
        try {
            for (Map.Entry<String, String> h : res.headers.entrySet()) ex.getResponseHeaders().add(h.getKey(), h.getValue());
            if (res.type != null) ex.getResponseHeaders().set("Content-Type", res.type);
            boolean empty = res.body == null || res.body.length == 0;
            ex.sendResponseHeaders(res.status, empty ? -1 : res.body.length);
            if (!empty) ex.getResponseBody().write(res.body);
        } finally {
            ex.close();
        }
    }

    Res route(Req r) throws IOException {
        String p = r.path;
        if (p.startsWith("/api/v1/")) return api(r, p.substring(8));
        switch (p) {
            case "/oauth2/authorize": return authorize(r);
            case "/oauth2/success": return new Res(200, null, null);
            case "/auth": return signInPage(r);
            case "/auth/forgotpassword": return forgotPasswordPage(r);
            case "/home/terms": return page(200, "Terms and conditions", "", "<p>" + esc(str(data.getAsJsonObject("Pages"), "Terms")) + "</p>");
            case "/home/contact": return page(200, "Contact us", "", "<p>" + esc(str(data.getAsJsonObject("Pages"), "Contact")) + "</p>");
            case "/shop/continue": return shopContinue(r);
            case "/link/rf": return referral(r);
            case "/news/rss": return rss(r);
            case "/urlshortener/v1/url": return shorten(r);
            case "/complete/search": return suggestions(r);
        }
        if (p.equals("/prize") || p.startsWith("/prize/")) return prizePage(r);
        if (p.startsWith("/news/")) return newsPage(r, p.substring(6));
        if (p.startsWith("/s/") && shortLinks.containsKey(p.substring(3)))
            return new Res(302, null, null).header("Location", shortLinks.get(p.substring(3)));
        if (images.containsKey(p)) return new Res(200, (String) images.get(p)[0], (byte[]) images.get(p)[1]);
        if (p.startsWith("/assets/images/")) return new Res(200, "image/png", png(p));
        throw new Fail(404, "No HTTP resource was found that matches the request URI '" + r.ex.getRequestURI() + "'.");
    }

    // OAuth implicit grant: a new token (one app install) per authorize call, accepted for good.
    Res authorize(Req r) {
        String redirect = r.query.get("redirect_uri");
        if (!"token".equals(r.query.get("response_type")) || r.query.get("client_id") == null || redirect == null)
            throw new Fail(400, "response_type=token, client_id and redirect_uri are required.");
        Session s = new Session();
        s.token = hex(20);
        s.trackingId = UUID.randomUUID().toString();
        s.campaign = r.cookie("campaign");
        sessions.put(s.token, s);
        // The token also goes in the query: HttpClient 4.5 (used off-device) drops the fragment when it follows the redirect.
        String grant = "access_token=" + s.token + "&token_type=bearer";
        // A state parameter sent to authorize is never carried into the redirect. This differs
        // from the OAuth 2.0 implicit grant, where the server must return state unchanged whenever
        // the client sent one.
        return new Res(302, null, null).header("Location", redirect + (redirect.contains("?") ? "&" : "?") + grant + "#" + grant);
    }

    Res api(Req r, String name) {
        if (!r.method.equals(name.startsWith("get") ? "GET" : "POST"))
            throw new Fail(405, "The requested resource does not support http method '" + r.method + "'.");
        String auth = r.header("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) throw new Fail(401, "Authorization has been denied for this request.");
        Session s = sessions.get(auth.substring(7).trim());
        if (s == null) throw new Fail(401, "Can't decrypt authorization token.");
        JsonObject draw = data.getAsJsonObject("ActiveDraw");
        switch (name) {
            case "gettrackingid": return r.ok(obj("Id", s.trackingId));
            case "createuserforapp": {
                JsonObject b = r.json();
                String userName = str(b, "UserName"), email = str(b, "Email"), password = str(b, "Password");
                if (userName == null || userName.trim().isEmpty()) throw new Fail(400, "UserName is required.");
                checkEmail(email, null);
                if (password == null || password.isEmpty()) throw new Fail(400, "Password is required.");
                User u = newUser(UUID.randomUUID().toString(), userName.trim(), email.trim(), password);
                invitedBy(str(b, "RefId"));
                return signedIn(r, s, u, profile(u));
            }
            case "linkapptouser": {
                JsonObject b = r.json();
                return signedIn(r, s, checkLogin(str(b, "Email"), str(b, "Password")), null);
            }
            case "linkapptofacebookuser": {
                JsonObject b = r.json();
                String token = str(b, "AccessToken");
                if (token == null || token.isEmpty()) throw new Fail(400, "AccessToken is required.");
                long fbId = token.matches("\\d{1,18}") ? Long.parseLong(token) : 100000000000000L + (token.hashCode() & 0x7fffffffL);
                User u = null;
                for (User x : users.values()) if (Long.valueOf(fbId).equals(x.facebookId)) u = x;
                JsonObject p = obj("IsNewUser", u == null);
                if (u == null) {
                    u = newUser(UUID.randomUUID().toString(), "Facebook User " + fbId % 100000, "fb" + fbId + "@facebook.com", null);
                    u.facebookId = fbId;
                    invitedBy(str(b, "RefId"));
                }
                for (Map.Entry<String, JsonElement> e : profile(u).entrySet()) p.add(e.getKey(), e.getValue());
                return signedIn(r, s, u, p);
            }
            case "getuser": return r.ok(profile(me(s)));
            case "updateuser": {
                User u = me(s);
                JsonObject b = r.json();
                String userName = str(b, "UserName"), email = str(b, "Email");
                if (userName == null || userName.trim().isEmpty()) throw new Fail(400, "UserName is required.");
                if (email != null && !email.equalsIgnoreCase(u.email)) checkEmail(email, u);
                u.name = userName.trim();
                if (email != null) u.email = email.trim();
                if (b.has("IsMale")) u.isMale = b.get("IsMale");
                if (b.has("Birthday")) u.birthday = b.get("Birthday");
                if (b.has("NotifSettings") && b.get("NotifSettings").isJsonObject()) merge(u.notif, b.getAsJsonObject("NotifSettings"));
                return r.ok(profile(u));
            }
            case "uploaduserimage": {
                User u = me(s);
                Object[] photo = part(r, "photo");
                u.image = "/images/" + hex(12);
                images.put(u.image, photo);
                return r.ok(profile(u));
            }
            case "changepassword": {
                User u = me(s);
                JsonObject b = r.json();
                if (u.password != null && !u.password.equals(str(b, "OldPassword"))) throw new Fail(400, "Incorrect password.");
                String password = str(b, "NewPassword");
                if (password == null || password.isEmpty()) throw new Fail(400, "NewPassword is required.");
                u.password = password;
                return r.ok(new JsonObject());
            }
            case "getwallet": {
                User u = me(s);
                double rate = data.get("DonationRate").getAsDouble();
                long pending = earned(u, true), confirmed = earned(u, false);
                return r.ok(obj("MoneyPending", pending / 100.0, "MoneyConfirmed", balance(u) / 100.0,
                        "FoundationDonations", Math.round(confirmed * rate) / 100.0, "DonationsPending", Math.round(pending * rate) / 100.0,
                        "PurchaseCount", u.purchases.size()));
            }
            case "getredemptionamounts": {
                long balance = balance(me(s));
                JsonArray amounts = new JsonArray();
                for (JsonElement a : data.getAsJsonArray("RedemptionAmounts")) if (cents(a.getAsString()) <= balance) amounts.add(a);
                return r.ok(obj("AvailableAmounts", amounts));
            }
            case "redeemfunds": {
                User u = me(s);
                JsonObject b = r.json();
                long amount = b.has("Amount") ? cents(b.get("Amount").getAsString()) : 0;
                if (amount <= 0) throw new Fail(400, "Amount is invalid.");
                if (amount > balance(u)) throw new Fail(400, "The amount is more than your confirmed balance.");
                StringBuilder code = new StringBuilder("RW-");
                for (int i = 0; i < 10; i++) code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
                JsonObject redeemed = obj("Amount", amount / 100.0, "RedeemedOn", date(System.currentTimeMillis()), "Code", code.toString());
                u.codes.add(redeemed);
                return r.ok(redeemed);
            }
            case "getpurchasehistory": {
                User u = me(s);
                JsonArray confirmed = new JsonArray(), pending = new JsonArray(), codes = new JsonArray();
                for (JsonObject p : u.purchases) (p.get("IsPending").getAsBoolean() ? pending : confirmed).add(p);
                for (JsonObject c : u.codes) codes.add(c);
                return r.ok(obj("ConfirmedPurchases", confirmed, "PendingPurchases", pending, "RedemptionCodes", codes));
            }
            case "getpartners": return r.ok(obj("Partners", data.get("Partners")));
            case "getactivedraw": {
                if (draw == null) throw new Fail(404, "There is no active draw.");
                JsonObject d = draw.deepCopy();
                d.addProperty("EndDate", date(drawEnd()));
                d.remove("EndsInDays");
                if (s.user != null && s.user.tickets != null) d.add("Ticket", ticket(s.user));
                return r.ok(d);
            }
            case "enterthedraw": {
                User u = me(s);
                if (u.tickets != null) throw new Fail(400, "User has already entered this draw.");
                if (System.currentTimeMillis() > drawEnd()) throw new Fail(400, "This draw has closed.");
                u.tickets = 0;
                addTickets(u, setting("NewAppReward") + (u.facebookId != null ? setting("FacebookConnectReward") : 0) + u.bonus);
                u.bonus = 0;
                return r.ok(ticket(u));
            }
            case "rewardforfacebookshare":
            case "rewardfortwittershare": {
                User u = me(s);
                boolean facebook = name.contains("facebook");
                String kind = facebook ? "Facebook" : "Twitter";
                if (u.tickets == null) throw new Fail(400, "Enter the draw first.");
                Long last = facebook ? u.lastFacebook : u.lastTwitter;
                long now = System.currentTimeMillis();
                if (last != null && now - last < setting(kind + "SharePauseDays") * DAY)
                    throw new Fail(400, "You have already been rewarded for sharing on " + kind + ". Try again later.");
                addTickets(u, setting(kind + "ShareReward"));
                if (facebook) u.lastFacebook = now;
                else u.lastTwitter = now;
                return r.ok(ticket(u));
            }
            case "getpreviousdraw": {
                JsonObject d = data.getAsJsonObject("PreviousDraw").deepCopy();
                User winner = d.has("Winner") ? users.get(str(d.getAsJsonObject("Winner"), "UserId").toLowerCase(Locale.ROOT)) : null;
                d.addProperty("WinnerDetailsSent", winner != null && winner.winnerDetails != null);
                return r.ok(d);
            }
            case "getpreviouswinners": {
                JsonArray winners = data.getAsJsonArray("PreviousWinners");
                return r.ok(obj("Count", winners.size(), "Winners", winners));
            }
            case "senddrawwinnerdetails": {
                User u = me(s);
                JsonObject b = r.json(), previous = data.getAsJsonObject("PreviousDraw");
                if (!str(previous, "DrawId").equals(str(b, "DrawId")) || !previous.has("Winner")
                        || !u.id.equalsIgnoreCase(str(previous.getAsJsonObject("Winner"), "UserId")))
                    throw new Fail(400, "Only the winner of that draw can send delivery details.");
                if (empty(str(b, "Address1")) || empty(str(b, "Postcode"))) throw new Fail(400, "Address and postcode are required.");
                u.winnerDetails = b;
                return r.ok(new JsonObject());
            }
            case "sendconnectdevicelink": {
                User u = me(s);
                String email = validEmail(str(r.json(), "Email"));
                mail(email, "Connect your computer", "Sign in on your computer to collect your reward: " + r.base + "/Auth/?email=" + u.email);
                return r.ok(new JsonObject());
            }
            case "sendinvitefriendlink": {
                User u = me(s);
                String email = validEmail(str(r.json(), "Email"));
                if (byEmail(email) != null) throw new Fail(400, "Your friend is already a member.");
                mail(email, u.name + " invites you to the club",
                        "Join and enter the draw: " + r.base + "/link/rf?i=" + u.id + "&url=/prize/joindraw?d=" + str(draw, "DrawId"));
                return r.ok(new JsonObject());
            }
            case "getcharities": return r.ok(obj("Charities", data.get("Charities"), "UserCharityId", s.user == null ? null : s.user.charity));
            case "setusercharity": {
                User u = me(s);
                String id = str(r.json(), "CharityId");
                if (find(data.getAsJsonArray("Charities"), "Id", id) == null) throw new Fail(404, "Charity is not found.");
                u.charity = id;
                return r.ok(new JsonObject());
            }
            case "trackcampaignaction":
            case "trackactivity": {
                JsonObject b = r.json();
                b.addProperty("Action", name);
                b.addProperty("Date", date(System.currentTimeMillis()));
                s.events.add(b);
                return r.ok(new JsonObject());
            }
            case "getcampaignurl": {
                String code = r.query.get("code");
                JsonObject campaigns = data.getAsJsonObject("Campaigns");
                return r.ok(code != null && campaigns.has(code) ? obj("Url", campaigns.get(code)) : new JsonObject());
            }
            case "linkmobiledevicetoapp":
            case "unlinkmobiledevicefromapp": {
                Map<String, String> f = parse(r.text());
                String device = f.get("DeviceToken");
                if (empty(device)) throw new Fail(400, "DeviceToken is required.");
                if (name.startsWith("link")) s.devices.put(device, s.user == null ? "" : s.user.email);
                else s.devices.remove(device);
                return r.ok(obj("MobileDeviceTypeId", f.get("MobileDeviceTypeId"), "DeviceToken", device));
            }
            case "rebindapplication": {
                String id = str(r.json(), "Id");
                Session old = null;
                for (Session x : sessions.values()) if (x.trackingId.equals(id)) old = x;
                if (old == null) throw new Fail(404, "Application is not found.");
                Session moved = new Session();
                moved.token = hex(20);
                moved.trackingId = old.trackingId;
                moved.user = old.user;
                sessions.put(moved.token, moved);
                return r.ok(obj("Token", moved.token));
            }
        }
        throw new Fail(404, "No HTTP resource was found that matches the request URI '" + r.ex.getRequestURI() + "'.");
    }

    User newUser(String id, String name, String email, String password) {
        User u = new User();
        u.id = id;
        u.name = name;
        u.email = email;
        u.password = password;
        u.num = users.size() + 1;
        u.created = System.currentTimeMillis();
        users.put(id.toLowerCase(Locale.ROOT), u);
        return u;
    }

    JsonObject profile(User u) {
        return obj("Id", u.id, "UserName", u.name, "Email", u.email, "CreatedOn", date(u.created), "ImageUrl", u.image,
                "facebookId", u.facebookId, "HasPassword", u.password != null, "IsMale", u.isMale, "id", u.num,
                "Birthday", u.birthday, "NotifSettings", u.notif);
    }

    Res signedIn(Req r, Session s, User u, JsonObject profile) {
        s.user = u;
        return r.ok(profile != null ? profile : profile(u)).header("Set-Cookie", ".ASPXAUTH=" + webLogin(u) + "; path=/");
    }

    String webLogin(User u) {
        String value = hex(24);
        webLogins.put(value, u);
        return value;
    }

    User me(Session s) {
        if (s.user == null) throw new Fail(403, "User is not signed in.");
        return s.user;
    }

    User byEmail(String email) {
        for (User u : users.values()) if (u.email != null && u.email.equalsIgnoreCase(email == null ? null : email.trim())) return u;
        return null;
    }

    User checkLogin(String email, String password) {
        User u = byEmail(email);
        if (u == null) throw new Fail(400, "User is not found.");
        if (u.password == null) throw new Fail(400, "This account has no password yet. Please sign in with Facebook.");
        if (!u.password.equals(password)) throw new Fail(400, "Incorrect password.");
        return u;
    }

    void checkEmail(String email, User self) {
        validEmail(email);
        User other = byEmail(email);
        if (other != null && other != self) throw new Fail(400, "Email '" + email.trim() + "' is already taken.");
    }

    static String validEmail(String email) {
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "Email is invalid.");
        return email.trim();
    }

    void invitedBy(String refId) {
        User inviter = refId == null ? null : users.get(refId.toLowerCase(Locale.ROOT));
        if (inviter == null) return;
        if (inviter.tickets != null) addTickets(inviter, setting("InviteFriendReward"));
        else inviter.bonus += setting("InviteFriendReward");
    }

    void mail(String to, String subject, String body) {
        outbox.add(obj("To", to, "Subject", subject, "Body", body, "Date", date(System.currentTimeMillis())));
    }

    int setting(String name) {
        return data.getAsJsonObject("ActiveDraw").getAsJsonObject("DrawSettings").get(name).getAsInt();
    }

    long drawEnd() {
        return started + (long) (data.getAsJsonObject("ActiveDraw").get("EndsInDays").getAsDouble() * DAY);
    }

    void addTickets(User u, int n) {
        u.tickets = Math.min(u.tickets + n, data.getAsJsonObject("ActiveDraw").get("MaxTickets").getAsInt());
    }

    static JsonObject ticket(User u) {
        return obj("TicketsAmount", u.tickets, "LastFacebookShareDate", u.lastFacebook == null ? null : date(u.lastFacebook),
                "LastTwitterShareDate", u.lastTwitter == null ? null : date(u.lastTwitter));
    }

    static long earned(User u, boolean pending) {
        long sum = 0;
        for (JsonObject p : u.purchases) if (p.get("IsPending").getAsBoolean() == pending) sum += cents(p.get("EarnedAmount").getAsString());
        return sum;
    }

    static long balance(User u) {
        long sum = earned(u, false);
        for (JsonObject c : u.codes) sum -= cents(c.get("Amount").getAsString());
        return sum;
    }

    static long cents(String amount) {
        try {
            return new BigDecimal(amount.trim()).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact();
        } catch (RuntimeException e) {
            throw new Fail(400, "Amount is invalid.");
        }
    }

    JsonObject partner(String id) {
        return find(data.getAsJsonArray("Partners"), "PartnerId", id);
    }

    static JsonObject find(JsonArray items, String key, String value) {
        for (JsonElement e : items) if (e.getAsJsonObject().get(key).getAsString().equals(value)) return e.getAsJsonObject();
        return null;
    }

    // Multipart body: the named part as {content type, bytes}.
    static Object[] part(Req r, String name) {
        String type = r.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) throw new Fail(415, "Multipart content is expected.");
        String boundary = "--" + type.substring(at + 9).split(";")[0].replace("\"", "").trim();
        String all = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String p : all.split(Pattern.quote(boundary))) {
            int split = p.indexOf("\r\n\r\n");
            if (split < 0 || !p.substring(0, split).contains("name=\"" + name + "\"")) continue;
            Matcher m = Pattern.compile("(?i)content-type:\\s*([^\\s;]+)").matcher(p.substring(0, split));
            byte[] bytes = p.substring(split + 4, Math.max(split + 4, p.length() - 2)).getBytes(StandardCharsets.ISO_8859_1);
            return new Object[]{m.find() ? m.group(1) : "application/octet-stream", bytes};
        }
        throw new Fail(400, "The request has no '" + name + "' part.");
    }

    // ---- web pages ----

    Res signInPage(Req r) {
        User u = webLogins.get(r.cookie(".ASPXAUTH"));
        String message = "", cookie = null;
        if (r.method.equals("POST")) {
            Map<String, String> f = parse(r.text());
            try {
                u = checkLogin(f.get("Email"), f.get("Password"));
                cookie = ".ASPXAUTH=" + webLogin(u) + "; path=/";
            } catch (Fail e) {
                message = "<p>" + esc(e.getMessage()) + "</p>";
            }
        }
        Res res = u != null
                ? page(200, "Signed in", "", "<p>Signed in as " + esc(u.name) + " (" + esc(u.email) + ").</p><p><a href=\"/prize\">See the prize draw</a></p>")
                : page(200, "Sign in", "", message + "<form method=\"post\" action=\"/Auth/\"><p>Email <input name=\"Email\" type=\"email\" value=\""
                + esc(r.query.containsKey("email") ? r.query.get("email") : "") + "\"></p><p>Password <input name=\"Password\" type=\"password\"></p>"
                + "<p><button type=\"submit\">Sign in</button></p></form><p><a href=\"/Auth/ForgotPassword/\">Forgot your password?</a></p>");
        return cookie == null ? res : res.header("Set-Cookie", cookie);
    }

    Res forgotPasswordPage(Req r) {
        String message = "";
        if (r.method.equals("POST")) {
            String email = parse(r.text()).get("Email");
            User u = byEmail(email);
            if (u == null) message = "<p>User is not found.</p>";
            else {
                u.password = hex(4);
                mail(u.email, "Your new password", "Your new password is " + u.password + ". Sign in at " + r.base + "/Auth/ and change it in your profile.");
                return page(200, "Password reset", "", "<p>We have e-mailed a new password to " + esc(u.email) + ".</p><p><a href=\"/Auth/\">Sign in</a></p>");
            }
        }
        return page(200, "Forgot your password?", "", message + "<form method=\"post\" action=\"/Auth/ForgotPassword/\"><p>Email <input name=\"Email\" type=\"email\"></p>"
                + "<p><button type=\"submit\">Send me a new password</button></p></form>");
    }

    Res shopContinue(Req r) {
        String url = r.query.get("url");
        JsonObject partner = r.query.get("partnerId") == null ? null : partner(r.query.get("partnerId"));
        if (empty(url) || partner == null) throw new Fail(404, "Unknown partner or missing url.");
        clicks.add(obj("PartnerId", partner.get("PartnerId"), "ClickRef", r.query.get("clickRef"), "Url", url, "Date", date(System.currentTimeMillis())));
        return page(200, "Continue to " + str(partner, "Name"), "<meta http-equiv=\"refresh\" content=\"0;url=" + esc(url) + "\">",
                "<p>Your purchases at " + esc(str(partner, "Name")) + " now earn cashback.</p><p><a href=\"" + esc(url) + "\">Continue shopping</a></p>");
    }

    Res referral(Req r) {
        String url = r.query.containsKey("url") ? r.query.get("url") : "/prize";
        Res res = new Res(302, null, null).header("Location", url.startsWith("/") ? r.base + url : url);
        return r.query.containsKey("i") ? res.header("Set-Cookie", "rf=code=" + r.query.get("i") + "; path=/") : res;
    }

    // Search suggestions as ["query", [suggestion, ...]]: the retailers' names and news titles that contain the query.
    Res suggestions(Req r) {
        String q = r.query.containsKey("q") ? r.query.get("q") : "";
        JsonArray found = new JsonArray();
        for (String key : new String[]{"Partners:Name", "News:Title"})
            for (JsonElement e : data.getAsJsonArray(key.split(":")[0])) {
                String text = str(e.getAsJsonObject(), key.split(":")[1]);
                if (!q.trim().isEmpty() && text.toLowerCase(Locale.ROOT).contains(q.trim().toLowerCase(Locale.ROOT))) found.add(text);
            }
        JsonArray res = new JsonArray();
        res.add(q);
        res.add(found);
        return new Res(200, "application/json; charset=utf-8", GSON.toJson(res).getBytes(StandardCharsets.UTF_8));
    }

    Res prizePage(Req r) {
        JsonObject d = data.getAsJsonObject("ActiveDraw");
        StringBuilder b = new StringBuilder();
        String wanted = r.query.get("d");
        if (wanted != null && !wanted.equalsIgnoreCase(str(d, "DrawId"))) b.append("<p>That draw has closed. This is the current draw.</p>");
        b.append("<p><img src=\"").append(esc(str(d, "ImageUrl"))).append("\" alt=\"\" width=\"160\"></p><p>This month's prize: ")
                .append(esc(str(d, "PrizeTitle"))).append(".</p><p>The draw closes on ").append(date(drawEnd()).replace('T', ' ')).append(" UTC.</p>");
        String tid = r.query.get("tid");
        for (Session s : sessions.values())
            if (s.trackingId.equals(tid) && s.user != null) {
                b.append("<p>").append(esc(s.user.name)).append(s.user.tickets == null ? ", you have not entered yet." : ", you have " + s.user.tickets + " tickets.").append("</p>");
                break;
            }
        b.append("<p>Enter the draw in the app and earn extra tickets by sharing and inviting friends.</p>");
        return page(200, "Prize draw", "", b.toString());
    }

    Res rss(Req r) {
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>Club news</title><link>")
                .append(r.base).append("/news/rss</link><description>News from the club</description>");
        JsonArray news = data.getAsJsonArray("News");
        for (int i = 0; i < news.size(); i++) {
            JsonObject n = news.get(i).getAsJsonObject();
            String link = r.base + "/news/" + i;
            x.append("<item><title>").append(esc(str(n, "Title"))).append("</title><link>").append(link).append("</link><guid>").append(link)
                    .append("</guid><pubDate>").append(rfc822.format(new Date(started - n.get("DaysAgo").getAsLong() * DAY)))
                    .append("</pubDate><description>").append(esc("<img src=\"" + r.base + str(n, "ImageUrl") + "\" />" + esc(str(n, "Text")) + "<br/>"))
                    .append("</description></item>");
        }
        return new Res(200, "application/rss+xml; charset=utf-8", x.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8));
    }

    Res newsPage(Req r, String index) {
        JsonArray news = data.getAsJsonArray("News");
        if (!index.matches("\\d{1,4}") || Integer.parseInt(index) >= news.size()) throw new Fail(404, "News item is not found.");
        JsonObject n = news.get(Integer.parseInt(index)).getAsJsonObject();
        return page(200, str(n, "Title"), "", "<p>" + date(started - n.get("DaysAgo").getAsLong() * DAY).substring(0, 10) + "</p><p><img src=\""
                + esc(str(n, "ImageUrl")) + "\" alt=\"\" width=\"240\"></p><p>" + esc(str(n, "Text")) + "</p>");
    }

    // Link shortener: POST {"longUrl": ...} answers {"id": short URL on this server}; GET /s/<code> redirects.
    Res shorten(Req r) {
        if (!r.method.equals("POST")) throw new Fail(405, "The requested resource does not support http method '" + r.method + "'.");
        String longUrl = str(r.json(), "longUrl");
        if (empty(longUrl)) throw new Fail(400, "longUrl is required.");
        String code = Long.toString(shortLinks.size() + 1000L, 36);
        shortLinks.put(code, longUrl);
        return r.ok(obj("kind", "urlshortener#url", "id", r.base + "/s/" + code, "longUrl", longUrl));
    }

    static Res page(int status, String title, String head, String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + head + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
        return new Res(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** A solid placeholder picture, its colour taken from the path. */
    static byte[] png(String path) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((path.hashCode() & 0xffff) / 65535f, 0.55f, 0.75f));
        g.fillRect(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- helpers ----

    static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) o.add((String) keyValues[i], GSON.toJsonTree(keyValues[i + 1]));
        return o;
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Server-relative values of "...Url" fields become absolute on the host the client called. */
    static JsonElement absolute(JsonElement e, String base) {
        if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) absolute(x, base);
        if (e.isJsonObject()) for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
            JsonElement v = m.getValue();
            if (m.getKey().endsWith("Url") && v.isJsonPrimitive() && v.getAsString().startsWith("/")) m.setValue(GSON.toJsonTree(base + v.getAsString()));
            else absolute(v, base);
        }
        return e;
    }

    static void merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> m : from.entrySet()) {
            if (m.getValue().isJsonObject() && into.has(m.getKey()) && into.get(m.getKey()).isJsonObject())
                merge(into.getAsJsonObject(m.getKey()), m.getValue().getAsJsonObject());
            else if (!m.getValue().isJsonNull()) into.add(m.getKey(), m.getValue());
        }
    }

    static String date(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Map<String, String> parse(String form) {
        Map<String, String> map = new LinkedHashMap<>();
        if (form != null) for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                throw new Fail(400, "The request is invalid.");
            }
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
