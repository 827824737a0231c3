// Stand-in for the app's server: a small working replacement that keeps its state in memory.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves the JSON API that the app's DAOs call: every call is a POST of a JSON object, every reply
 * is {"success", "message", "data"} with "data" as a JSON object or array. GET /files/NAME serves a
 * file of the data folder. The wallpapers and categories come from data/wallpapers.json; wallpaper
 * ID has the images ID.png (full) and ID_thumb.png (or those of the wallpaper its "image" names),
 * a category has its "cover" file.
 * Users, codes, favourites, feedback, stats and app starts live in memory only.
 */
public class StubServer {

    static final File DATA = new File("stubs/stubserver/data");
    static final String APK = "app-2.0.apk";

    private interface Route {
        Reply handle(JSONObject request) throws JSONException;
    }

    private record Reply(int status, JSONObject body) {
    }

    private final HttpServer http;
    private final Map<String, Route> routes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final List<JSONObject> categories = new ArrayList<>();
    private final Map<String, JSONObject> wallpapers = new LinkedHashMap<>(); // by id, in file order
    private final String apkMd5;

    private final Map<String, User> usersByPhone = new HashMap<>();
    private final Map<String, User> usersByUid = new HashMap<>();
    private final Map<String, User> usersByOpenId = new HashMap<>(); // key "loginType:openId"
    private final Map<String, String> codes = new HashMap<>();       // phone -> code not yet used
    private final Map<String, String> sms = new HashMap<>();         // phone -> last code sent
    private final Map<String, LinkedHashMap<String, Long>> favourites = new HashMap<>(); // uid -> id -> time
    private final List<JSONObject> feedbacks = new ArrayList<>();
    private final List<JSONObject> stats = new ArrayList<>();
    private final List<Long> confirmedSeqs = new ArrayList<>();
    private int appStarts;
    private int nextUid = 1001;
    private int latestCode = 2;
    private String latestName = "2.0";
    private int latestAction = 0;
    private boolean corruptMd5;

    private StubServer(int port) throws IOException, JSONException {
        File index = new File(DATA, "wallpapers.json");
        if (!index.isFile())
            throw new IllegalStateException("No data set at " + index.getAbsolutePath()
                    + ": run from the project root");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(index.toPath()), UTF_8));
        JSONArray cats = data.getJSONArray("categories"), papers = data.getJSONArray("wallpapers");
        for (int i = 0; i < cats.length(); i++)
            categories.add(cats.getJSONObject(i));
        for (int i = 0; i < papers.length(); i++)
            wallpapers.put(papers.getJSONObject(i).getString("id"), papers.getJSONObject(i));
        apkMd5 = md5Hex(Files.readAllBytes(new File(DATA, APK).toPath()));

        routes.put("/qtuser/api/v1/getCheckCode", this::getCheckCode);
        routes.put("/qtuser/api/v1/phoneRegister", this::phoneRegister);
        routes.put("/qtuser/api/v1/login", this::login);
        routes.put("/qtuser/api/v1/findPwd", this::findPwd);
        routes.put("/qtuser/api/v1/modifyPwd", this::modifyPwd);
        routes.put("/qtuser/api/v1/modifyUser", this::modifyUser);
        routes.put("/qtuser/api/v1/otherLogin", this::otherLogin);
        routes.put("/qtuser/api/v1/qtOpen", req -> { appStarts++; return ok(new JSONObject()); });
        routes.put("/qt/api/v1/list", this::list);
        routes.put("/qt/api/v1/labelList", this::labelList);
        routes.put("/qt/api/v1/mylist", this::myList);
        routes.put("/qt/api/v1/managerPaper", this::managerPaper);
        routes.put("/qt/api/v1/feedback", this::feedback);
        routes.put("/updateManager/api/v1/update", this::update);
        routes.put("/qtstat/api/v1/stat", req -> { stats.add(new JSONObject(req.toString())); return ok(new JSONObject()); });
        routes.put("/qtstat/api/v1/statConfirm", this::statConfirm);

        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    // ---- public API ----

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("Bad data/wallpapers.json", e);
        }
    }

    public static void main(String[] args) {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("StubServer listening on " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The last verification code sent to that phone, or null. */
    public synchronized String lastSms(String phoneNum) {
        return sms.get(phoneNum);
    }

    public synchronized List<JSONObject> feedbacks() {
        return List.copyOf(feedbacks);
    }

    public synchronized List<JSONObject> stats() {
        return List.copyOf(stats);
    }

    public synchronized List<Long> confirmedSeqs() {
        return List.copyOf(confirmedSeqs);
    }

    public synchronized int appStarts() {
        return appStarts;
    }

    /** Chooses the update offered; corruptMd5 sends a wrong md5 for the APK. */
    public synchronized void setLatestVersion(int versionCode, String versionName, int action, boolean corruptMd5) {
        this.latestCode = versionCode;
        this.latestName = versionName;
        this.latestAction = action;
        this.corruptMd5 = corruptMd5;
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            Route route = routes.get(path);
            if (path.startsWith("/files/") && "GET".equals(method)) {
                serveFile(ex, path.substring("/files/".length()));
                return;
            }
            if (route == null || !"POST".equals(method)) {
                send(ex, new Reply(404, failBody("Not found: " + method + " " + path)));
                return;
            }
            Reply reply;
            try {
                String text = new String(ex.getRequestBody().readAllBytes(), UTF_8);
                JSONObject request = text.isBlank() ? new JSONObject() : new JSONObject(text);
                synchronized (this) {
                    reply = route.handle(request);
                }
            } catch (JSONException e) {
                reply = fail("Bad request: " + e.getMessage());
            }
            send(ex, reply);
        } catch (RuntimeException | JSONException e) {
            e.printStackTrace();
            try {
                send(ex, new Reply(500, failBody("Server error: " + e)));
            } catch (Exception ignored) {
                // headers already sent
            }
        } finally {
            ex.close();
        }
    }

    private void serveFile(HttpExchange ex, String name) throws IOException, JSONException {
        File file = new File(DATA, name);
        if (!name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*") || !file.isFile()) {
            send(ex, new Reply(404, failBody("No file " + name)));
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String type = name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") ? "image/jpeg"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive"
                : name.endsWith(".json") ? "application/json; charset=utf-8"
                : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length); // sets Content-Length
        ex.getResponseBody().write(bytes);
    }

    private static void send(HttpExchange ex, Reply reply) throws IOException {
        byte[] bytes = reply.body().toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status(), bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static JSONObject json(Object... keysAndValues) throws JSONException {
        JSONObject object = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2)
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return object;
    }

    private static Reply ok(Object data) throws JSONException {
        return new Reply(200, json("success", true, "message", "ok", "data", data));
    }

    private static JSONObject failBody(String message) throws JSONException {
        return json("success", false, "message", message);
    }

    private static Reply fail(String message) throws JSONException {
        return new Reply(200, failBody(message));
    }

    /** data {"code": code}, plus "qtUserBean" when a user is given. */
    private static Reply code(int code, User user) throws JSONException {
        return ok(user == null ? json("code", code) : json("code", code, "qtUserBean", user.toJson()));
    }

    private String fileUrl(String name) {
        return url() + "/files/" + name;
    }

    private static String md5Hex(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    // ---- users ----

    private static final class User {
        String uid, userId, phoneNum, nickName, headImg, password, secretId, secretKey;
        int loginType;

        JSONObject toJson() throws JSONException {
            return json("uid", uid, "userId", userId, "nickName", nickName, "headImg", headImg,
                    "phoneNum", phoneNum, "loginType", loginType, "secretId", secretId, "secretKey", secretKey);
        }
    }

    private User newUser(String userId, String phoneNum, int loginType, String nickName, String headImg) {
        User user = new User();
        user.uid = "u" + nextUid++;
        user.userId = userId;
        user.phoneNum = phoneNum;
        user.loginType = loginType;
        user.nickName = nickName;
        user.headImg = headImg;
        user.secretId = randomHex(8);
        user.secretKey = randomHex(16);
        usersByUid.put(user.uid, user);
        return user;
    }

    /** True when code is the phone's pending code; a matching code is used up. */
    private boolean useCode(String phone, String code) {
        if (code.isEmpty() || !code.equals(codes.get(phone)))
            return false;
        codes.remove(phone);
        return true;
    }

    private Reply getCheckCode(JSONObject req) throws JSONException {
        String phone = req.getString("phoneNum").trim(), action = req.optString("action");
        if (phone.isEmpty())
            return fail("phoneNum is empty");
        boolean known = usersByPhone.containsKey(phone);
        if ("register".equals(action) && known)
            return new Reply(201, failBody("Phone already registered"));
        if ("passBack".equals(action) && !known)
            return new Reply(202, failBody("Phone not registered"));
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(phone, code);
        sms.put(phone, code);
        System.out.println("SMS to " + phone + ": " + code);
        return ok(new JSONObject());
    }

    private Reply phoneRegister(JSONObject req) throws JSONException {
        String phone = req.getString("phoneNum").trim();
        if (usersByPhone.containsKey(phone))
            return code(1, null);
        if (!useCode(phone, req.optString("checkCode")))
            return code(2, null);
        User user = newUser(phone, phone, 1, "", "");
        user.password = req.getString("password");
        usersByPhone.put(phone, user);
        return code(0, user);
    }

    private Reply login(JSONObject req) throws JSONException {
        User user = usersByPhone.get(req.getString("phoneNum").trim());
        if (user == null)
            return code(1, null);
        if (!req.getString("password").equals(user.password))
            return code(2, null);
        return code(0, user);
    }

    private Reply findPwd(JSONObject req) throws JSONException {
        String phone = req.getString("phoneNum").trim();
        User user = usersByPhone.get(phone);
        if (user == null)
            return code(1, null);
        if (!useCode(phone, req.optString("checkCode")))
            return code(2, null);
        user.password = req.getString("password");
        return code(0, user);
    }

    private Reply modifyPwd(JSONObject req) throws JSONException {
        User user = usersByUid.get(req.optString("uid"));
        if (user == null)
            return fail("Unknown user");
        if (!Objects.equals(user.password, req.getString("oldPwd")))
            return code(1, null);
        user.password = req.getString("password");
        return code(0, null);
    }

    private Reply modifyUser(JSONObject req) throws JSONException {
        User user = usersByUid.get(req.optString("uid"));
        if (user == null)
            return fail("Unknown user");
        user.nickName = req.getString("nickName");
        return ok(new JSONObject());
    }

    private Reply otherLogin(JSONObject req) throws JSONException {
        String openId = req.getString("openId").trim();
        int loginType = req.optInt("loginType");
        if (openId.isEmpty())
            return fail("openId is empty");
        User user = usersByOpenId.get(loginType + ":" + openId);
        if (user == null) {
            user = newUser(openId, "", loginType, req.optString("nickName"), req.optString("headImg"));
            usersByOpenId.put(loginType + ":" + openId, user);
        }
        return code(0, user);
    }

    // ---- wallpapers ----

    private JSONObject wallpaperJson(JSONObject w, long timestamp) throws JSONException {
        String id = w.getString("id"), image = w.optString("image", id);
        return json("id", id, "name", w.optString("name"), "photoUrl", fileUrl(image + ".png"),
                "thumbUrl", fileUrl(image + "_thumb.png"), "score", w.optInt("score"), "timestamp", timestamp);
    }

    private Reply list(JSONObject req) throws JSONException {
        int type = req.optInt("type", 1);
        if (type != 1 && type != 2)
            return fail("Unknown list type " + type);
        List<JSONObject> matching = new ArrayList<>();
        for (JSONObject w : wallpapers.values())
            if (type == 1 || w.optString("category").equals(req.optString("labelId")))
                matching.add(w);
        long num = Math.max(1, req.optInt("num", 20)), page = Math.max(1, req.optInt("page", 1));
        JSONArray out = new JSONArray();
        for (long i = (page - 1) * num; i < Math.min(matching.size(), page * num); i++)
            out.put(wallpaperJson(matching.get((int) i), matching.get((int) i).getLong("timestamp")));
        return ok(out);
    }

    private Reply labelList(JSONObject req) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject c : categories)
            out.put(json("id", c.getString("id"), "name", c.optString("name"), "photoUrl", fileUrl(c.getString("cover"))));
        return ok(out);
    }

    private Reply myList(JSONObject req) throws JSONException {
        List<Map.Entry<String, Long>> favs = new ArrayList<>(
                favourites.getOrDefault(req.getString("uid"), new LinkedHashMap<>()).entrySet());
        Collections.reverse(favs); // newest first
        JSONArray out = new JSONArray();
        for (Map.Entry<String, Long> fav : favs)
            out.put(wallpaperJson(wallpapers.get(fav.getKey()), fav.getValue()));
        return ok(out);
    }

    private Reply managerPaper(JSONObject req) throws JSONException {
        String uid = req.getString("uid"), id = req.getString("wallpaperId"), action = req.optString("action");
        if (uid.isEmpty())
            return fail("uid is empty");
        if (!wallpapers.containsKey(id))
            return fail("Unknown wallpaper " + id);
        LinkedHashMap<String, Long> favs = favourites.computeIfAbsent(uid, k -> new LinkedHashMap<>());
        if ("add".equals(action))
            favs.putIfAbsent(id, System.currentTimeMillis());
        else if ("del".equals(action))
            favs.remove(id);
        else
            return fail("Unknown action " + action);
        return ok(new JSONObject());
    }

    // ---- system ----

    private Reply feedback(JSONObject req) throws JSONException {
        if (req.optString("content").trim().isEmpty())
            return fail("Feedback content is empty");
        feedbacks.add(new JSONObject(req.toString()));
        return ok(new JSONObject());
    }

    private Reply update(JSONObject req) throws JSONException {
        if (latestCode <= req.optInt("versionCode"))
            return ok(json("code", 0));
        String md5 = corruptMd5 ? md5Hex(("corrupt:" + apkMd5).getBytes(UTF_8)) : apkMd5;
        return ok(json("code", 3, "versionInfo", json("versionName", latestName, "versionCode", latestCode,
                "description", "新版本 " + latestName, "url", fileUrl(APK), "md5", md5, "action", latestAction)));
    }

    private Reply statConfirm(JSONObject req) throws JSONException {
        JSONArray seqs = req.getJSONArray("adCountSeq");
        for (int i = 0; i < seqs.length(); i++)
            confirmedSeqs.add(seqs.getLong(i));
        return ok(new JSONObject());
    }
}
