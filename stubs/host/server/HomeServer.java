// Replacement of the app's server (stubs): a small HTTP server on a loopback port that serves every endpoint the app calls, with its state in memory.
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Answers are JSON objects: the data fields at the top level plus "meta" {"code", "msg"}; code 1000
 * is success. Errors answer a 4xx status with {"meta": {"code", "msg"}, "debug_message"}; while
 * unavailable every call answers 503. The caller's auth token travels in the "auth_token" header
 * and is needed by users/info and everything under home/. Server ids are longer than 3 characters,
 * as the app tells them from built-in scene numbers by length. Uploaded scene images and firmware
 * images are served without a token at the URLs the replies name.
 */
public class HomeServer {
    public static final int DEFAULT_PORT = 47820;

    public static final int CODE_OK = 1000;
    public static final int CODE_INVALID = 2001;
    public static final int CODE_AUTH = 2401;
    public static final int CODE_NOT_FOUND = 2404;
    public static final int CODE_WRONG_LOGIN = 2501;
    public static final int CODE_EMAIL_TAKEN = 2502;
    public static final int CODE_RESET_TOKEN = 2503;
    public static final int CODE_BULB_TAKEN = 2601;

    /** A bulb's "status" as seen by the asking user: 1 may be linked, 2 is theirs, 3 is someone else's. */
    public static final int BULB_FREE = 1;
    public static final int BULB_MINE = 2;
    public static final int BULB_TAKEN = 3;

    private static final String AUTH_HEADER = "auth_token";

    private int port;
    private HttpServer http;
    private volatile boolean available = true;
    private final SecureRandom random = new SecureRandom();
    private int nextId;

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> byToken = new HashMap<>();
    private final Map<String, Account> resetTokens = new HashMap<>();
    private final Map<String, Map<String, Object>> bulbs = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Map<String, Object>> firmwares = new HashMap<>();
    private final List<Map<String, Object>> logs = new ArrayList<>();
    private String latestVersion = "1.11.3";
    private String minVersion = "1.0.0";

    private static class Account {
        String id;
        String email;
        String passwordHash;
        String thirdParty;
        final Map<String, Map<String, Object>> scenes = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> rooms = new LinkedHashMap<>();
    }

    /** An error answer: HTTP status, meta code and message. */
    private static class Failure extends RuntimeException {
        final int status;
        final int code;

        Failure(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public HomeServer(int port) {
        this.port = port;
    }

    /** Listens on 127.0.0.1 at the port given (0: a free port, which baseUrl then names). */
    public HomeServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        port = http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    /** Forgets every account, bulb, firmware, file and log. */
    public synchronized void reset() {
        accounts.clear();
        byToken.clear();
        resetTokens.clear();
        bulbs.clear();
        files.clear();
        firmwares.clear();
        logs.clear();
        available = true;
    }

    /** While false, every call answers 503. */
    public void setAvailable(boolean available) {
        this.available = available;
    }

    /** What app/android_version.json answers. */
    public synchronized void setAppVersions(String latest, String minimum) {
        latestVersion = latest;
        minVersion = minimum;
    }

    /** Adds an account with a password; returns its auth token. */
    public synchronized String createUser(String email, String password) {
        Account account = newAccount(email);
        account.passwordHash = hash(password);
        return issueToken(account);
    }

    /** The one-time token of the last reset mail sent to email, or null. */
    public synchronized String resetTokenFor(String email) {
        for (Map.Entry<String, Account> e : resetTokens.entrySet()) {
            if (email.equals(e.getValue().email)) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * The latest firmware of a device model ("leo", "leoA"); the image is served at the record's
     * download_url and its MD5 is the checksum.
     */
    public synchronized void addFirmware(String deviceModel, String version, byte[] image, String changeLog,
                                         Map<String, Integer> supportCommands) {
        String path = "firmwares/" + deviceModel + "/" + version + ".bin";
        files.put(path, image);
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("version_number", version);
        record.put("checksum", md5(image));
        record.put("download_url", baseUrl() + path);
        record.put("change_log", changeLog);
        record.put("device_model", deviceModel);
        record.put("support_commands", supportCommands == null ? new LinkedHashMap<>() : new LinkedHashMap<>(supportCommands));
        firmwares.put(deviceModel, record);
    }

    /** Links a bulb (by uuid, the serial) to the account of email, out of any room, as the app's batch link does. */
    public synchronized void linkBulb(String email, String uuid) {
        Map<String, Object> bulb = new LinkedHashMap<>();
        bulb.put("id", newId("bulb"));
        bulb.put("uuid", uuid);
        bulb.put("name", uuid);
        bulb.put("owner", accounts.get(email));
        bulbs.put(uuid, bulb);
    }

    /** A scene of the account of email, as the app's scene create makes it; returns its id. */
    public synchronized String addScene(String email, String name) {
        Map<String, Object> scene = new LinkedHashMap<>();
        String id = newId("scene");
        scene.put("id", id);
        scene.put("name", name);
        scene.put("colors", new ArrayList<>());
        accounts.get(email).scenes.put(id, scene);
        return id;
    }

    /** Copies of the rooms (with their bulbs' uuids under "bulb_uuid_list") or scenes of the account of email. */
    public synchronized List<Map<String, Object>> items(String email, String kind) {
        Account user = accounts.get(email);
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> item : (kind.equals("rooms") ? user.rooms : user.scenes).values()) {
            Map<String, Object> copy = new LinkedHashMap<>(item);
            if (kind.equals("rooms")) {
                List<Object> serials = new ArrayList<>();
                for (Map<String, Object> bulb : bulbs.values()) {
                    if (item.get("id").equals(bulb.get("room_id"))) {
                        serials.add(bulb.get("uuid"));
                    }
                }
                copy.put("bulb_uuid_list", serials);
            }
            result.add(copy);
        }
        return result;
    }

    /** Copies of the stored logs of one kind, "scan" or "oad": the posted "log" object plus headers. */
    public synchronized List<Map<String, Object>> logs(String kind) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> log : logs) {
            if (kind.equals(log.get("kind"))) {
                result.add(new LinkedHashMap<>(log));
            }
        }
        return result;
    }

    /** Links the bulbs with these serials to the account, in a new room of that name (null: in none). */
    public synchronized void addRoom(String email, String name, String... serials) {
        Account user = accounts.get(email);
        String roomId = null;
        if (name != null) {
            roomId = newId("room");
            Map<String, Object> room = new LinkedHashMap<>();
            room.put("id", roomId);
            room.put("name", name);
            user.rooms.put(roomId, room);
        }
        for (String serial : serials) {
            Map<String, Object> bulb = new LinkedHashMap<>();
            bulb.put("id", newId("bulb"));
            bulb.put("uuid", serial);
            bulb.put("name", serial);
            bulb.put("owner", user);
            bulb.put("room_id", roomId);
            bulbs.put(serial, bulb);
        }
    }

    /** The name of the room the bulb with this serial is in, or null. */
    public synchronized String roomOf(String serial) {
        Map<String, Object> bulb = bulbs.get(serial);
        Object roomId = bulb == null ? null : bulb.get("room_id");
        Map<String, Object> room = roomId == null ? null : ((Account) bulb.get("owner")).rooms.get(roomId);
        return room == null ? null : (String) room.get("name");
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!available) {
                send(exchange, 503, "text/plain", "Service Unavailable".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            byte[] file;
            synchronized (this) {
                file = files.get(path);
            }
            if (file != null) {
                send(exchange, 200, path.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream", file);
                return;
            }
            Map<String, Object> reply;
            try {
                Map<String, Object> body = readBody(exchange);
                Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
                synchronized (this) {
                    reply = dispatch(path, body, query, exchange.getRequestHeaders());
                }
            } catch (Failure f) {
                Map<String, Object> error = new LinkedHashMap<>();
                error.put("meta", meta(f.code, f.getMessage()));
                error.put("debug_message", path + ": " + f.getMessage());
                sendJson(exchange, f.status, error);
                return;
            }
            if (!reply.containsKey("meta")) {
                reply.put("meta", meta(CODE_OK, "OK"));
            }
            sendJson(exchange, 200, reply);
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", "internal error".getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static Map<String, Object> meta(int code, String msg) {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("code", code);
        meta.put("msg", msg);
        return meta;
    }

    private static void sendJson(HttpExchange exchange, int status, Map<String, Object> body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        String text = buffer.toString("UTF-8").trim();
        if (text.isEmpty()) {
            return new LinkedHashMap<>();
        }
        Object parsed;
        try {
            parsed = Json.parse(text);
        } catch (RuntimeException e) {
            throw new Failure(400, CODE_INVALID, "body is not JSON");
        }
        if (!(parsed instanceof Map)) {
            throw new Failure(400, CODE_INVALID, "body is not a JSON object");
        }
        return (Map<String, Object>) parsed;
    }

    private static Map<String, List<String>> parseQuery(String rawQuery) throws IOException {
        Map<String, List<String>> query = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            query.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return query;
    }

    // ---- endpoints ----

    private Map<String, Object> dispatch(String path, Map<String, Object> body, Map<String, List<String>> query,
                                         Headers headers) {
        Map<String, Object> reply = new LinkedHashMap<>();
        switch (path) {
            case "app/android_version.json":
                reply.put("latestversion", latestVersion);
                reply.put("minversion", minVersion);
                reply.put("meta", meta(CODE_OK, "OK"));
                return reply;
            case "users/signup": {
                String email = required(body, "email");
                String password = required(body, "password");
                if (accounts.containsKey(email)) {
                    throw new Failure(400, CODE_EMAIL_TAKEN, "email already registered");
                }
                Account account = newAccount(email);
                account.passwordHash = hash(password);
                reply.put("auth_token", issueToken(account));
                reply.put("type", "email");
                return reply;
            }
            case "users/login": {
                Account account = accounts.get(required(body, "email"));
                if (account == null || account.passwordHash == null
                        || !account.passwordHash.equals(hash(required(body, "password"), account.passwordHash))) {
                    throw new Failure(401, CODE_WRONG_LOGIN, "incorrect email or password");
                }
                reply.put("auth_token", issueToken(account));
                reply.put("type", "email");
                return reply;
            }
            case "users/connect_third_party": {
                // No outside service can be asked here: the account is keyed by the e-mail when one
                // is sent, else by service and access token.
                String service = first(query, "service", "facebook");
                String accessToken = required(body, "access_token");
                String email = (String) body.get("email");
                String key = email != null ? email : service + ":" + accessToken;
                Account account = accounts.get(key);
                if (account == null) {
                    account = newAccount(key);
                    account.email = email;
                }
                account.thirdParty = service;
                reply.put("auth_token", issueToken(account));
                reply.put("type", service);
                return reply;
            }
            case "passwords/send_reset_password_mail": {
                String email = required(body, "email");
                Account account = accounts.get(email);
                if (account == null || account.email == null) {
                    throw new Failure(404, CODE_NOT_FOUND, "no account with this email");
                }
                resetTokens.values().remove(account);
                String token = randomHex(16);
                resetTokens.put(token, account);
                System.out.println("HomeServer: reset-password mail to " + email
                        + ": app_reset_password?token=" + token + "&email=" + email);
                reply.put("email", email);
                return reply;
            }
            case "passwords/reset_password": {
                String password = required(body, "new_password");
                Account account = resetTokens.get(required(body, "token"));
                if (account == null) {
                    throw new Failure(400, CODE_RESET_TOKEN, "reset token is invalid or used");
                }
                if (!password.equals(body.get("confirm_password"))) {
                    throw new Failure(400, CODE_INVALID, "passwords do not match");
                }
                resetTokens.remove(body.get("token"));
                account.passwordHash = hash(password);
                return reply;
            }
            case "shine_firmwares/get_latest": {
                Map<String, Object> firmware = firmwares.get(first(query, "deviceModel", ""));
                if (firmware == null) {
                    throw new Failure(404, CODE_NOT_FOUND, "no firmware for this device model");
                }
                reply.putAll(firmware);
                return reply;
            }
            default:
                break;
        }
        if (!path.startsWith("home/") && !path.equals("users/info")) {
            throw new Failure(404, CODE_NOT_FOUND, "no such endpoint");
        }
        Account user = byToken.get(headers.getFirst(AUTH_HEADER));
        if (user == null) {
            throw new Failure(401, CODE_AUTH, "auth token missing or invalid");
        }
        switch (path) {
            case "users/info":
                reply.put("email", user.email);
                reply.put("user_id", user.id);
                reply.put("third_party", user.thirdParty);
                return reply;
            case "home/scene/list": {
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> scene : user.scenes.values()) {
                    list.add(new LinkedHashMap<>(scene));
                }
                reply.put("scene_list", list);
                return reply;
            }
            case "home/scene/create": {
                Map<String, Object> scene = new LinkedHashMap<>(wrapped(body, "scene"));
                Object image = scene.remove("background_pic");
                String id = newId("scene");
                scene.put("id", id);
                if (image instanceof String) {
                    storeImage(scene, (String) image);
                }
                scene.putIfAbsent("name", "");
                if (!(scene.get("colors") instanceof List)) {
                    scene.put("colors", new ArrayList<>());
                }
                user.scenes.put(id, scene);
                reply.put("id", id);
                return reply;
            }
            case "home/scene/update": {
                Map<String, Object> fields = wrapped(body, "scene");
                Map<String, Object> scene = find(user.scenes, fields.get("id"), "scene");
                for (Map.Entry<String, Object> e : fields.entrySet()) {
                    if (!e.getKey().equals("id") && !e.getKey().equals("background_pic")) {
                        scene.put(e.getKey(), e.getValue());
                    }
                }
                if (fields.get("background_pic") instanceof String) {
                    storeImage(scene, (String) fields.get("background_pic"));
                }
                return reply;
            }
            case "home/scene/upload_image": {
                Map<String, Object> fields = wrapped(body, "scene");
                storeImage(find(user.scenes, fields.get("id"), "scene"), required(fields, "background_pic"));
                return reply;
            }
            case "home/scene/delete": {
                find(user.scenes, body.get("id"), "scene");
                user.scenes.remove(body.get("id"));
                files.remove("images/scenes/" + body.get("id") + ".jpg");
                return reply;
            }
            case "home/room/list": {
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> room : user.rooms.values()) {
                    Map<String, Object> copy = new LinkedHashMap<>(room);
                    List<Object> serials = new ArrayList<>();
                    for (Map<String, Object> bulb : bulbs.values()) {
                        if (bulb.get("owner") == user && room.get("id").equals(bulb.get("room_id"))) {
                            serials.add(bulb.get("uuid"));
                        }
                    }
                    copy.put("bulb_uuid_list", serials);
                    list.add(copy);
                }
                reply.put("room_list", list);
                return reply;
            }
            case "home/room/create": {
                Map<String, Object> fields = wrapped(body, "room");
                Map<String, Object> room = new LinkedHashMap<>();
                String id = newId("room");
                room.put("id", id);
                room.put("name", required(fields, "name"));
                room.put("scene_id", fields.get("scene_id"));
                user.rooms.put(id, room);
                moveBulbs(user, fields.get("bulb_uuid_list"), id);
                reply.put("id", id);
                return reply;
            }
            case "home/room/update": {
                Map<String, Object> fields = wrapped(body, "room");
                Map<String, Object> room = find(user.rooms, fields.get("id"), "room");
                for (String key : new String[]{"name", "scene_id"}) {
                    if (fields.containsKey(key)) {
                        room.put(key, fields.get(key));
                    }
                }
                return reply;
            }
            case "home/room/delete": {
                find(user.rooms, body.get("id"), "room");
                user.rooms.remove(body.get("id"));
                for (Map<String, Object> bulb : bulbs.values()) {
                    if (body.get("id").equals(bulb.get("room_id"))) {
                        bulb.put("room_id", null);
                    }
                }
                return reply;
            }
            case "home/room/batch_move_bulb":
                moveBulbs(user, body.get("bulb_uuid_list"), roomId(user, body.get("new_room_id")));
                return reply;
            case "home/room/move_bulb": {
                List<Object> one = new ArrayList<>();
                one.add(required(body, "bulb_uuid"));
                Map<String, Object> moved = bulbs.get(String.valueOf(one.get(0)));
                Object from = moved == null ? null : moved.get("room_id");
                moveBulbs(user, one, roomId(user, body.get("new_room_id")));
                // A room this move leaves empty goes: Home's drag deletes it on the phone only.
                if (from != null && bulbs.values().stream().noneMatch(bulb -> from.equals(bulb.get("room_id")))) {
                    user.rooms.remove(from);
                }
                return reply;
            }
            case "home/bulb/list": {
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> bulb : bulbs.values()) {
                    if (bulb.get("owner") == user) {
                        list.add(bulbJson(bulb, user));
                    }
                }
                reply.put("bulb_list", list);
                return reply;
            }
            case "home/bulb/batch_check_status": {
                List<Object> list = new ArrayList<>();
                for (String uuid : query.getOrDefault("uuid_list[]", new ArrayList<>())) {
                    Map<String, Object> status = new LinkedHashMap<>();
                    status.put("uuid", uuid);
                    status.put("status", belongStatus(bulbs.get(uuid), user));
                    list.add(status);
                }
                reply.put("status_list", list);
                return reply;
            }
            case "home/bulb/batch_link": {
                Object infos = body.get("uuid_info_list");
                if (!(infos instanceof List)) {
                    throw new Failure(400, CODE_INVALID, "uuid_info_list missing");
                }
                List<Map<String, Object>> entries = new ArrayList<>();
                for (Object item : (List<?>) infos) {
                    Map<String, Object> info = asMap(item);
                    Map<String, Object> bulb = bulbs.get(required(info, "uuid"));
                    if (bulb != null && bulb.get("owner") != null && bulb.get("owner") != user) {
                        throw new Failure(403, CODE_BULB_TAKEN, "bulb " + info.get("uuid") + " belongs to another account");
                    }
                    entries.add(info);
                }
                List<Object> ids = new ArrayList<>();
                for (Map<String, Object> info : entries) {
                    String uuid = (String) info.get("uuid");
                    Map<String, Object> bulb = bulbs.get(uuid);
                    if (bulb == null) {
                        bulb = new LinkedHashMap<>();
                        bulb.put("id", newId("bulb"));
                        bulb.put("uuid", uuid);
                        bulb.put("name", uuid);
                        bulbs.put(uuid, bulb);
                    }
                    if (bulb.get("owner") != user) {
                        bulb.put("owner", user);
                        bulb.put("room_id", null);
                    }
                    if (info.get("firmware") != null) {
                        bulb.put("firmware", info.get("firmware"));
                    }
                    ids.add(bulb.get("id"));
                }
                reply.put("id_list", ids);
                return reply;
            }
            case "home/bulb/unlink": {
                Map<String, Object> bulb = ownBulbById(user, body.get("id"));
                bulb.put("owner", null);
                bulb.put("room_id", null);
                return reply;
            }
            case "home/bulb/update": {
                Map<String, Object> fields = wrapped(body, "bulb");
                Map<String, Object> bulb = ownBulbById(user, fields.get("id"));
                for (String key : new String[]{"name", "firmware"}) {
                    if (fields.get(key) != null) {
                        bulb.put(key, fields.get(key));
                    }
                }
                return reply;
            }
            case "home/log/insert":
            case "home/oad/insert": {
                Map<String, Object> log = new LinkedHashMap<>(asMap(body.get("log")));
                log.put("kind", path.startsWith("home/log") ? "scan" : "oad");
                log.put("user_id", user.id);
                log.put("time_zone", headers.getFirst("time_zone"));
                log.put("locale", headers.getFirst("locale"));
                logs.add(log);
                return reply;
            }
            default:
                throw new Failure(404, CODE_NOT_FOUND, "no such endpoint");
        }
    }

    // ---- state helpers ----

    private Account newAccount(String key) {
        Account account = new Account();
        account.id = newId("user");
        account.email = key;
        accounts.put(key, account);
        return account;
    }

    private String issueToken(Account account) {
        String token = randomHex(20);
        byToken.put(token, account);
        return token;
    }

    private String newId(String kind) {
        return kind + "-" + (++nextId);
    }

    private void storeImage(Map<String, Object> scene, String base64) {
        byte[] image;
        try {
            image = Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new Failure(400, CODE_INVALID, "background_pic is not base64");
        }
        String path = "images/scenes/" + scene.get("id") + ".jpg";
        files.put(path, image);
        scene.put("background_pic_url", baseUrl() + path);
    }

    /** A blank or missing room id means no room. */
    private String roomId(Account user, Object id) {
        if (id == null || id.toString().trim().isEmpty()) {
            return null;
        }
        find(user.rooms, id, "room");
        return id.toString();
    }

    /** Puts the user's bulbs among the serials into the room (null: out of any room). */
    private void moveBulbs(Account user, Object serials, String roomId) {
        if (!(serials instanceof List)) {
            return;
        }
        for (Object serial : (List<?>) serials) {
            Map<String, Object> bulb = bulbs.get(String.valueOf(serial));
            if (bulb != null && bulb.get("owner") == user) {
                bulb.put("room_id", roomId);
            }
        }
    }

    private Map<String, Object> ownBulbById(Account user, Object id) {
        for (Map<String, Object> bulb : bulbs.values()) {
            if (bulb.get("id").equals(id) && bulb.get("owner") == user) {
                return bulb;
            }
        }
        throw new Failure(404, CODE_NOT_FOUND, "no such bulb");
    }

    private static int belongStatus(Map<String, Object> bulb, Account user) {
        if (bulb == null || bulb.get("owner") == null) {
            return BULB_FREE;
        }
        return bulb.get("owner") == user ? BULB_MINE : BULB_TAKEN;
    }

    private static Map<String, Object> bulbJson(Map<String, Object> bulb, Account user) {
        Map<String, Object> json = new LinkedHashMap<>();
        for (String key : new String[]{"id", "uuid", "name", "room_id", "firmware"}) {
            json.put(key, bulb.get(key));
        }
        json.put("status", belongStatus(bulb, user));
        return json;
    }

    private static Map<String, Object> find(Map<String, Map<String, Object>> items, Object id, String what) {
        Map<String, Object> item = id == null ? null : items.get(id.toString());
        if (item == null) {
            throw new Failure(404, CODE_NOT_FOUND, "no such " + what);
        }
        return item;
    }

    /** The object under key when the body wraps it, else the body itself. */
    private static Map<String, Object> wrapped(Map<String, Object> body, String key) {
        return body.get(key) instanceof Map ? asMap(body.get(key)) : body;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        if (!(value instanceof Map)) {
            throw new Failure(400, CODE_INVALID, "object expected");
        }
        return (Map<String, Object>) value;
    }

    private static String required(Map<String, Object> body, String key) {
        Object value = body.get(key);
        if (!(value instanceof String) || ((String) value).isEmpty()) {
            throw new Failure(400, CODE_INVALID, key + " missing");
        }
        return (String) value;
    }

    private static String first(Map<String, List<String>> query, String key, String fallback) {
        List<String> values = query.get(key);
        return values == null || values.isEmpty() ? fallback : values.get(0);
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    private String hash(String password) {
        return hash(password, randomHex(8) + ":");
    }

    /** "salt:sha256(salt + password)"; the salt is taken from a stored hash. */
    private static String hash(String password, String saltedHash) {
        String salt = saltedHash.substring(0, saltedHash.indexOf(':'));
        return salt + ":" + digest("SHA-256", (salt + password).getBytes(StandardCharsets.UTF_8));
    }

    static String md5(byte[] bytes) {
        return digest("MD5", bytes);
    }

    private static String digest(String algorithm, byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance(algorithm).digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Runs on its own: java -cp target/test-classes server.HomeServer [port] [firmware folder].
     * Each file "<deviceModel>-<version>.bin" in the folder becomes that model's latest firmware.
     */
    public static void main(String[] args) throws IOException {
        HomeServer server = new HomeServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        if (args.length > 1) {
            File[] images = new File(args[1]).listFiles();
            for (File image : images == null ? new File[0] : images) {
                String name = image.getName();
                int dash = name.indexOf('-');
                if (dash > 0 && name.endsWith(".bin")) {
                    server.addFirmware(name.substring(0, dash), name.substring(dash + 1, name.length() - 4),
                            Files.readAllBytes(image.toPath()), name, null);
                }
            }
        }
        server.start();
        System.out.println("HomeServer listening on " + server.baseUrl());
    }
}
