// Stand-in for the app's own HTTPS service (https://service.example:8123/action.jsp), for the
// start example and the tests only, never part of the app: a small working replacement that keeps
// its state in memory (users, the pool of free numbers, reservations, captchas, balances, sent
// SMS and invitations, voicemail greetings, tokens, MMS images) and answers every action the app
// sends, with the fields and return codes its callers read. It listens on 127.0.0.1:8123 with TLS;
// its certificate (service.p12) is for service.example and chains to the CA in res/raw/ca.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ActionServer {
    public static final int PORT = 8123;

    // Return codes. 0 and the negative codes the app's callers tell apart; -1 and -2 are this
    // replacement's own "anything else" codes, which the app shows as a generic error.
    static final int OK = 0;
    static final int WRONG_LOGIN = -1;      // no user with this login and password
    static final int WRONG_DATA = -2;       // a field missing or invalid, or a number not the user's
    static final int TARGET_FULL = -3;      // transfer_number: the target account holds 3 numbers
    static final int BLACK_LIST = -4;       // notify_b_party: the recipient is on the black list
    static final int FORBIDDEN_TEXT = -6;   // send_sms: forbidden content
    static final int MAX_NUMBERS = -10;     // create_reservation: the user holds 3 numbers
    static final int TO_RESERVATION = -11;  // notify_b_party: the recipient is a reserved number
    static final int DAILY_LIMIT = -12;     // notify_b_party: the user's daily limit is used up
    static final int INFO_PERIOD = -13;     // notify_b_party: the recipient was invited lately
    static final int BAD_SIGNATURE = -17;   // notify_b_party: forbidden signature
    static final int NO_GREETING = -18;     // set_vm_status_msg: no own greeting recorded
    static final int WRONG_CAPTCHA = -20;   // create_reservation: captcha not as drawn
    static final int NO_CREDIT = -27;       // send_sms: balance below the price of one SMS

    static final int MAX_RESERVATIONS = 3;
    static final int RESERVATION_DAYS = 7;
    static final int START_BALANCE = 500;   // grosze, for a new user
    static final int SMS_PRICE = 20;        // grosze
    static final int SMS_MAX_LENGTH = 160;
    static final int DAILY_INVITATIONS = 5;
    static final int INFO_PERIOD_HOURS = 24;
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("HH:mm:ss");

    private static ActionServer running;

    static class User {
        int id;
        String login, password, phoneId, line1, line2, token, sandbox, appType;
        int balance = START_BALANCE;
        String offered;                     // the number last drawn for this user
        List<String> sent = new ArrayList<>();
    }

    static class Reservation {
        String msisdn, name, daymap, canAdv;
        User owner;
        int color, vmState;
        LocalTime from, to;
        LocalDateTime end;
        boolean greetingRecorded;
    }

    static class Invitation {
        User sender;
        String dst;
        LocalDateTime time;
    }

    private final Random random = new SecureRandom();
    private final Map<String, User> users = new HashMap<>();
    private final Set<String> pool = new TreeSet<>();
    private final Map<String, Reservation> reservations = new LinkedHashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    private final Map<String, String[]> mmsImages = new HashMap<>();
    private final Set<String> blackList = new TreeSet<>();
    private final List<Invitation> invitations = new ArrayList<>();
    private final List<String> suggestions = new ArrayList<>();
    private final Map<String, String[]> templates = new HashMap<>();

    private ActionServer() {
        for (int i = 0; i < 1000; i++) {
            pool.add(String.valueOf(730000000 + i));
        }
        templates.put("pl", new String[]{
                "Cześć, tu <podpis>. Zadzwoń do mnie pod numer <numer>.",
                "<podpis> prosi o kontakt pod numerem <numer>.",
                "Dzień dobry, <podpis> czeka na telefon pod numerem <numer>."});
        templates.put("en", new String[]{
                "Hi, this is <podpis>. Please call me at <numer>.",
                "<podpis> asks you to call back at <numer>.",
                "Hello, <podpis> is waiting for your call at <numer>."});
    }

    /** Starts the server once in this JVM (class loader) and returns the running instance. */
    public static synchronized ActionServer start() throws Exception {
        if (running == null) {
            System.setProperty("java.awt.headless", "true");
            ActionServer server = new ActionServer();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            InputStream in = ActionServer.class.getResourceAsStream("service.p12");
            if (in == null) {
                in = new FileInputStream("stubs/host/stubs/service.p12");
            }
            try {
                keyStore.load(in, "changeit".toCharArray());
            } finally {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, "changeit".toCharArray());
            server.ssl = SSLContext.getInstance("TLS");
            server.ssl.init(kmf.getKeyManagers(), null, null);
            server.listen();
            running = server;
        }
        return running;
    }

    private SSLContext ssl;
    private ServerSocket socket;

    /**
     * Served by hand, not by com.sun.net.httpserver, which turns a query with raw non-ASCII bytes
     * away with 400: the request line is read as UTF-8 as it comes (the app's own queries are
     * percent-encoded). The accept thread ends when the socket is closed (stop).
     */
    private synchronized void listen() throws Exception {
        ServerSocket socket = ssl.getServerSocketFactory().createServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        this.socket = socket;
        Thread thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    serve(client);
                } catch (Exception e) {
                    if (!socket.isClosed()) {
                        e.printStackTrace();
                    }
                }
            }
        }, "ActionServer");
        thread.setDaemon(true);
        thread.start();
    }

    /** The service goes down: connections are refused until restart(); all state is kept. */
    public synchronized void stop() throws Exception {
        socket.close();
    }

    /** Listens again after stop(). */
    public synchronized void restart() throws Exception {
        if (socket.isClosed()) {
            listen();
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("ActionServer: https://service.example:" + PORT + "/action.jsp");
        Thread.currentThread().join();
    }

    // ---- accessors for tests and the start example ----

    /** The code the last captcha image for this user and number shows, or null. */
    public synchronized String captcha(String login, String msisdn) {
        return captchas.get(login + " " + msisdn);
    }

    /** Stores an MMS image and returns {image_id, code}, the values its SIP MESSAGE carries. */
    public synchronized String[] addMmsImage(byte[] image) {
        String id = String.valueOf(mmsImages.size() + 1);
        String code = String.format("%06d", random.nextInt(1000000));
        mmsImages.put(id, new String[]{code, Base64.getEncoder().encodeToString(image)});
        return new String[]{id, code};
    }

    /** What the user sent, in order: "sms FROM TO TEXT" and "invite MSISDN DST TEXT" lines. */
    public synchronized List<String> sent(String login) {
        return new ArrayList<>(users.get(login).sent);
    }

    /** Sets a user's balance, in zloty, e.g. "0.10". */
    public synchronized void setBalance(String login, String balance) {
        users.get(login).balance = (int) Math.round(Double.parseDouble(balance) * 100);
    }

    /** Puts a number on the black list (its owner refused invitations). */
    public synchronized void blacklist(String number) {
        blackList.add(number);
    }

    /** The voicemail recorder's part: an own greeting now exists for this number. */
    public synchronized void recordGreeting(String msisdn) {
        reservations.get(msisdn).greetingRecorded = true;
    }

    /** Moves a reservation's end to the end of the day that is `days` days from today. */
    public synchronized void setDaysToEnd(String msisdn, int days) {
        reservations.get(msisdn).end = LocalDate.now().plusDays(days).atTime(23, 59, 59);
    }

    /** The suggestions received, as "EMAIL: CONTENT" lines. */
    public synchronized List<String> suggestions() {
        return new ArrayList<>(suggestions);
    }

    /** The phone data last registered for the user (register_data): phone_id, line1, line2; or null. */
    public synchronized String[] phoneData(String login) {
        User user = users.get(login);
        return user.phoneId == null ? null : new String[]{user.phoneId, user.line1, user.line2};
    }

    /** The push token last registered for the user, or null. */
    public synchronized String token(String login) {
        return users.get(login).token;
    }

    // ---- HTTP ----

    /**
     * One HTTP/1.1 request per connection: GET /action.jsp?... or the suggestion's POST, whose
     * multipart body carries nothing the app fills in (its fields are in the query) and is dropped.
     */
    private void serve(Socket client) throws Exception {
        InputStream in = new BufferedInputStream(client.getInputStream());
        String[] request = line(in).split(" ");
        int length = 0;
        for (String header = line(in); !header.isEmpty(); header = line(in)) {
            if (header.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                length = Integer.parseInt(header.substring(15).trim());
            }
        }
        in.readNBytes(length);
        String target = request.length > 1 ? request[1] : "";
        int q = target.indexOf('?');
        String status = "200 OK";
        byte[] reply = new byte[0];
        if ((q < 0 ? target : target.substring(0, q)).equals("/action.jsp")) {
            Map<String, String> p = params(q < 0 ? null : target.substring(q + 1));
            reply = answer(p.getOrDefault("action", ""), p).toString().getBytes(StandardCharsets.UTF_8);
        } else {
            status = "404 Not Found";
        }
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: "
                + reply.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(reply);
        out.flush();
    }

    /** One line of the request head, read as UTF-8, without its CR LF. */
    private static String line(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                bytes.write(b);
            }
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /**
     * The app percent-encodes each value (a space as %20), so one percent-decoding; a raw '+' is
     * kept as it is.
     */
    static Map<String, String> params(String rawQuery) {
        Map<String, String> p = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
                }
            }
        }
        return p;
    }

    /** The app URL-encodes name, from, to and signature itself before the URI is built. */
    static String formValue(String value) {
        try {
            return value == null ? null : URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    synchronized JsonObject answer(String action, Map<String, String> p) {
        dropExpired();
        JsonObject r = new JsonObject();
        User user = users.get(p.get("login"));
        if (user != null && !user.password.equals(p.get("password"))) {
            user = null;
        }
        Reservation own = reservations.get(p.get("msisdn"));
        if (own != null && own.owner != user) {
            own = null;
        }
        int code;
        switch (action) {
            case "create_user":
                code = createUser(r);
                break;
            case "validate_user":
                // The account id (>= 0) is the return code itself.
                code = user == null ? WRONG_LOGIN : user.id;
                break;
            case "register_data":
                code = user == null ? WRONG_LOGIN : registerData(user, p);
                break;
            case "register_fcm_token":
                code = user == null ? WRONG_LOGIN : registerToken(user, p);
                break;
            case "get_reservations":
                code = user == null ? WRONG_LOGIN : reservationList(user, r);
                break;
            case "reserve_random_number":
                code = user == null ? WRONG_LOGIN : drawNumber(user, r);
                break;
            case "change_captcha":
                code = user == null ? WRONG_LOGIN : changeCaptcha(user, p.get("msisdn"), r);
                break;
            case "create_reservation":
                code = user == null ? WRONG_LOGIN : createReservation(user, p);
                break;
            case "edit_reservation":
                code = user == null ? WRONG_LOGIN : own == null ? WRONG_DATA : fill(own, p) ? OK : WRONG_DATA;
                break;
            case "cancel_reservation":
                code = user == null ? WRONG_LOGIN : own == null ? WRONG_DATA : cancel(own);
                break;
            case "transfer_number":
                code = user == null ? WRONG_LOGIN : own == null ? WRONG_DATA : transfer(own, p);
                break;
            case "get_vm_status_msg":
                code = user == null ? WRONG_LOGIN : own == null ? WRONG_DATA : OK;
                if (code == OK) {
                    r.addProperty("state", own.vmState);
                }
                break;
            case "set_vm_status_msg":
                code = user == null ? WRONG_LOGIN : own == null ? WRONG_DATA : setGreeting(own, p.get("state"));
                break;
            case "get_sm_messages":
                code = smMessages(p.get("language"), r);
                break;
            case "notify_b_party":
                code = user == null ? WRONG_LOGIN : own == null ? WRONG_DATA : notifyBParty(user, own, p);
                break;
            case "account_balance":
                code = user == null ? WRONG_LOGIN : OK;
                if (code == OK) {
                    r.addProperty("balance", String.format(Locale.ROOT, "%.2f", user.balance / 100.0));
                }
                break;
            case "send_sms":
                code = user == null ? WRONG_LOGIN : sendSms(user, p);
                break;
            case "suggestion":
                code = suggestion(p);
                break;
            case "get_mmsimg":
                code = mmsImage(p.get("image_id"), p.get("code"), r);
                break;
            default:
                code = WRONG_DATA;
        }
        r.addProperty("return_code", code);
        return r;
    }

    /** A reservation past its end is dropped and its number goes back to the pool. */
    private void dropExpired() {
        Iterator<Reservation> it = reservations.values().iterator();
        while (it.hasNext()) {
            Reservation res = it.next();
            if (res.end.isBefore(LocalDateTime.now())) {
                it.remove();
                pool.add(res.msisdn);
            }
        }
    }

    /** New user: unique 8-digit login, random 12-character password, next account id. */
    private int createUser(JsonObject r) {
        User user = new User();
        do {
            user.login = String.valueOf(10000000 + random.nextInt(90000000));
        } while (users.containsKey(user.login));
        StringBuilder password = new StringBuilder();
        String chars = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        for (int i = 0; i < 12; i++) {
            password.append(chars.charAt(random.nextInt(chars.length())));
        }
        user.password = password.toString();
        user.id = users.size() + 1;
        users.put(user.login, user);
        r.addProperty("login", user.login);
        r.addProperty("password", user.password);
        return OK;
    }

    private int registerData(User user, Map<String, String> p) {
        user.phoneId = p.get("phone_id");
        user.line1 = p.get("line1");
        user.line2 = p.get("line2");
        return OK;
    }

    /** An empty or missing token is wrong data. */
    private int registerToken(User user, Map<String, String> p) {
        String token = p.get("token");
        if (token == null || token.isEmpty()) {
            return WRONG_DATA;
        }
        user.token = token;
        user.sandbox = p.get("sandbox");
        user.appType = p.get("app_type");
        return OK;
    }

    private int reservationList(User user, JsonObject r) {
        JsonArray content = new JsonArray();
        for (Reservation res : reservations.values()) {
            if (res.owner == user) {
                JsonObject o = new JsonObject();
                o.addProperty("msisdn", res.msisdn);
                o.addProperty("color", res.color);
                o.addProperty("name", res.name);
                o.addProperty("from", res.from.format(HOUR));
                o.addProperty("to", res.to.format(HOUR));
                o.addProperty("daymap", res.daymap);
                o.addProperty("can_adv", res.canAdv);
                o.addProperty("reservation_date", res.end.format(DATE));
                o.addProperty("days_to_end_int", String.valueOf(ChronoUnit.DAYS.between(LocalDate.now(), res.end.toLocalDate())));
                content.add(o);
            }
        }
        r.add("content", content);
        return OK;
    }

    /**
     * Draws a random free number for the user; the number drawn before goes back to the pool.
     * An empty pool is wrong data.
     */
    private int drawNumber(User user, JsonObject r) {
        if (user.offered != null) {
            pool.add(user.offered);
            user.offered = null;
        }
        if (pool.isEmpty()) {
            return WRONG_DATA;
        }
        List<String> free = new ArrayList<>(pool);
        user.offered = free.get(random.nextInt(free.size()));
        pool.remove(user.offered);
        r.addProperty("msisdn", user.offered);
        return OK;
    }

    /** The number drawn for this user, or a free one (back in the pool after a later draw). */
    private boolean available(User user, String msisdn) {
        return msisdn != null && (msisdn.equals(user.offered) || pool.contains(msisdn));
    }

    /** A new 5-digit captcha for an available number; any other number is wrong data. */
    private int changeCaptcha(User user, String msisdn, JsonObject r) {
        if (!available(user, msisdn)) {
            return WRONG_DATA;
        }
        String code = String.format("%05d", random.nextInt(100000));
        captchas.put(user.login + " " + msisdn, code);
        r.addProperty("captcha_img", captchaImage(code));
        return OK;
    }

    /** The code drawn in seven-segment digits over grey noise lines, as a Base64 PNG. */
    private String captchaImage(String code) {
        // segments a, b, c, d, e, f, g of the digits 0-9
        int[] masks = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        BufferedImage image = new BufferedImage(150, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 150, 50);
        g.setColor(Color.LIGHT_GRAY);
        for (int i = 0; i < 8; i++) {
            g.drawLine(random.nextInt(150), random.nextInt(50), random.nextInt(150), random.nextInt(50));
        }
        g.setColor(Color.DARK_GRAY);
        for (int i = 0; i < code.length(); i++) {
            int m = masks[code.charAt(i) - '0'];
            int x = 10 + i * 27;
            int y = 8 + random.nextInt(6);
            int w = 18, h = 32, t = 4;
            int[][] segments = {{x, y, w, t}, {x + w - t, y, t, h / 2}, {x + w - t, y + h / 2, t, h / 2},
                    {x, y + h - t, w, t}, {x, y + h / 2, t, h / 2}, {x, y, t, h / 2}, {x, y + h / 2 - t / 2, w, t}};
            for (int s = 0; s < 7; s++) {
                if ((m & (1 << s)) != 0) {
                    g.fillRect(segments[s][0], segments[s][1], segments[s][2], segments[s][3]);
                }
            }
        }
        g.dispose();
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return Base64.getEncoder().encodeToString(png.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * -10 when the user already holds 3 numbers; wrong data when the number is neither the one
     * drawn for this user nor free; -20 when no captcha was drawn for it or the typed one differs; wrong data
     * when a field is invalid. The reservation runs for 7 days.
     */
    private int createReservation(User user, Map<String, String> p) {
        String msisdn = p.get("msisdn");
        if (count(user) >= MAX_RESERVATIONS) {
            return MAX_NUMBERS;
        }
        if (!available(user, msisdn)) {
            return WRONG_DATA;
        }
        String captcha = captchas.get(user.login + " " + msisdn);
        if (captcha == null || !captcha.equals(p.getOrDefault("captcha", "").trim())) {
            return WRONG_CAPTCHA;
        }
        Reservation res = new Reservation();
        res.msisdn = msisdn;
        res.owner = user;
        if (!fill(res, p)) {
            return WRONG_DATA;
        }
        res.end = LocalDateTime.now().plusDays(RESERVATION_DAYS);
        reservations.put(msisdn, res);
        captchas.remove(user.login + " " + msisdn);
        pool.remove(msisdn);
        if (msisdn.equals(user.offered)) {
            user.offered = null;
        }
        return OK;
    }

    /**
     * Takes color (0-6), name (1-40 characters), daymap (7 x 0/1), from and to (HH:mm, from not
     * after to) and can_adv ("1"/"2"); false, changing nothing, when one is invalid.
     */
    private boolean fill(Reservation res, Map<String, String> p) {
        try {
            int color = Integer.parseInt(p.get("color"));
            String name = formValue(p.get("name"));
            String daymap = p.get("daymap");
            LocalTime from = LocalTime.parse(formValue(p.get("from")));
            LocalTime to = LocalTime.parse(formValue(p.get("to")));
            String canAdv = p.get("can_adv");
            if (color < 0 || color > 6 || name == null || name.isEmpty() || name.length() > 40
                    || daymap == null || !daymap.matches("[01]{7}") || to.isBefore(from)
                    || !("1".equals(canAdv) || "2".equals(canAdv))) {
                return false;
            }
            res.color = color;
            res.name = name;
            res.daymap = daymap;
            res.from = from;
            res.to = to;
            res.canAdv = canAdv;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private int count(User user) {
        int n = 0;
        for (Reservation res : reservations.values()) {
            if (res.owner == user) {
                n++;
            }
        }
        return n;
    }

    /** The number goes back to the pool, with its greeting forgotten. */
    private int cancel(Reservation res) {
        reservations.remove(res.msisdn);
        pool.add(res.msisdn);
        return OK;
    }

    /**
     * Wrong data when target_login/target_password name no user or name the owner; -3 when the
     * target already holds 3 numbers. The reservation moves with its settings and greeting.
     */
    private int transfer(Reservation res, Map<String, String> p) {
        User target = users.get(p.get("target_login"));
        if (target == null || !target.password.equals(p.get("target_password")) || target == res.owner) {
            return WRONG_DATA;
        }
        if (count(target) >= MAX_RESERVATIONS) {
            return TARGET_FULL;
        }
        res.owner = target;
        return OK;
    }

    /** State 1 (own greeting) needs a recorded greeting, else -18; any other state is generic (0). */
    private int setGreeting(Reservation res, String state) {
        if ("1".equals(state)) {
            if (!res.greetingRecorded) {
                return NO_GREETING;
            }
            res.vmState = 1;
        } else {
            res.vmState = 0;
        }
        return OK;
    }

    /** Templates with <podpis> and <numer>: Polish for "pl", English for any other language. */
    private int smMessages(String language, JsonObject r) {
        String[] list = templates.get("pl".equals(language) ? "pl" : "en");
        JsonArray content = new JsonArray();
        for (int i = 0; i < list.length; i++) {
            JsonObject o = new JsonObject();
            o.addProperty("id", i + 1);
            o.addProperty("value", list[i]);
            content.add(o);
        }
        r.add("content", content);
        return OK;
    }

    /**
     * Wrong data for an unknown message_id or a dst_number not of 9 digits (first not 0); then,
     * in this order: -17 signature not 1-30 letters, spaces or . , ! ? ' - (no digits, addresses or
     * links); -11 dst_number is a reserved number; -4 dst_number is on the black list; -13
     * dst_number got an invitation (from anyone) in the last 24 hours; -12 the user sent 5
     * invitations since midnight.
     */
    private int notifyBParty(User user, Reservation res, Map<String, String> p) {
        String dst = p.getOrDefault("dst_number", "");
        String signature = formValue(p.get("signature"));
        String[] list = templates.get("pl".equals(p.get("language")) ? "pl" : "en");
        int messageId;
        try {
            messageId = Integer.parseInt(p.get("message_id"));
        } catch (NumberFormatException e) {
            return WRONG_DATA;
        }
        if (messageId < 1 || messageId > list.length || !dst.matches("[1-9][0-9]{8}")) {
            return WRONG_DATA;
        }
        if (signature == null || !signature.matches("[\\p{L} .,!?'-]{1,30}")) {
            return BAD_SIGNATURE;
        }
        if (reservations.containsKey(dst)) {
            return TO_RESERVATION;
        }
        if (blackList.contains(dst)) {
            return BLACK_LIST;
        }
        LocalDateTime now = LocalDateTime.now();
        int today = 0;
        for (Invitation inv : invitations) {
            if (inv.dst.equals(dst) && inv.time.isAfter(now.minusHours(INFO_PERIOD_HOURS))) {
                return INFO_PERIOD;
            }
            if (inv.sender == user && !inv.time.toLocalDate().isBefore(now.toLocalDate())) {
                today++;
            }
        }
        if (today >= DAILY_INVITATIONS) {
            return DAILY_LIMIT;
        }
        Invitation inv = new Invitation();
        inv.sender = user;
        inv.dst = dst;
        inv.time = now;
        invitations.add(inv);
        String text = list[messageId - 1].replace("<podpis>", signature).replace("<numer>", res.msisdn);
        user.sent.add("invite " + res.msisdn + " " + dst + " " + text);
        return OK;
    }

    /**
     * Wrong data when from is not the user's number or to is not 9 digits (first not 0); -6 when
     * the content is empty, longer than 160 characters or holds a link; -27 when the balance is
     * below the SMS price (0.20 zl), which each sent SMS takes off.
     */
    private int sendSms(User user, Map<String, String> p) {
        Reservation from = reservations.get(p.get("from"));
        String to = p.getOrDefault("to", "");
        String content = p.getOrDefault("content", "");
        if (from == null || from.owner != user || !to.matches("[1-9][0-9]{8}")) {
            return WRONG_DATA;
        }
        String lower = content.toLowerCase(Locale.ROOT);
        if (content.trim().isEmpty() || content.length() > SMS_MAX_LENGTH
                || lower.contains("http://") || lower.contains("https://") || lower.contains("www.")) {
            return FORBIDDEN_TEXT;
        }
        if (user.balance < SMS_PRICE) {
            return NO_CREDIT;
        }
        user.balance -= SMS_PRICE;
        user.sent.add("sms " + from.msisdn + " " + to + " " + content);
        return OK;
    }

    /** An empty content is wrong data; email is stored as given ("unknown" when none). */
    private int suggestion(Map<String, String> p) {
        String content = p.get("content");
        if (content == null || content.trim().isEmpty()) {
            return WRONG_DATA;
        }
        suggestions.add(p.get("email") + ": " + content);
        return OK;
    }

    /** Wrong data for an unknown image_id or a code not the image's. */
    private int mmsImage(String id, String code, JsonObject r) {
        String[] image = mmsImages.get(id);
        if (image == null || !image[0].equals(code)) {
            return WRONG_DATA;
        }
        r.addProperty("content", image[1]);
        return OK;
    }
}
