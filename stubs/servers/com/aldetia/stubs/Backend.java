// Replaces the app's backend (URLUtils.UTIL_BASE_URL and UTIL_LIVE_URL, port 18080): the REST paths
// of ui/utils/PostRequest_Interface that the app calls, with the app's wire scheme (AES body
// {"params": ...} keyed md5(token+ts)[0..16], Signature md5(AppName+AccessKeyId+Env+Ver+ts+secretKey),
// userToken header, AES reply), the cm/app/v2 live paths (plain JSON, query sign), the paper archive
// (/paper/<paperId>.zip and its media), the step files, the account head photos, generated pictures
// and PDF documents (/files/img/, /files/pdf/) and simple H5 pages.
package com.aldetia.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Backend {
    /** One call of a signed path, after the checks. */
    static final class Call {
        final String path;
        final JsonObject body;
        final BackendState.Session session;
        final JsonObject account;

        Call(String path, JsonObject body, BackendState.Session session, JsonObject account) {
            this.path = path;
            this.body = body;
            this.session = session;
            this.account = account;
        }

        String uid() {
            return account == null ? "0" : BackendState.str(account, "id", "0");
        }

        String p(String key) {
            return BackendState.str(body, key, "");
        }
    }

    interface Endpoint {
        JsonObject handle(Call call) throws Exception;
    }

    private final BackendState state;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Endpoint> endpoints = new LinkedHashMap<>();
    private final Map<String, Boolean> anonymousAllowed = new LinkedHashMap<>();
    private final List<String> requestLog = new ArrayList<>();

    Backend(BackendState state, int port) throws IOException {
        this.state = state;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        server.setExecutor(executor);
        server.createContext("/", this::dispatch);
        register();
    }

    void start() {
        server.start();
    }

    void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Paths requested so far ("POST /api/app/..."), oldest first. */
    public synchronized List<String> requestLog() {
        return new ArrayList<>(requestLog);
    }

    // ------------------------------------------------------------------ dispatch

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            synchronized (this) {
                requestLog.add(ex.getRequestMethod() + " " + path);
            }
            if (path.startsWith("/api/app/")) {
                signed(ex, path);
            } else if (path.startsWith("/cm/app/v2/")) {
                Live.handle(state, ex, path);
            } else if ("GET".equalsIgnoreCase(ex.getRequestMethod()) || "HEAD".equalsIgnoreCase(ex.getRequestMethod())
                    || path.startsWith("/h5/")) {
                files(ex, path);
            } else {
                send(ex, 404, "application/json; charset=utf-8", plain("404", "接口不存在").toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", plain("500", "服务器错误: " + e).toString());
        } finally {
            ex.close();
        }
    }

    private void signed(HttpExchange ex, String path) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String token = ex.getRequestHeaders().getFirst("userToken");
        if (token == null) {
            token = "";
        }
        String ts = q.getOrDefault("Timestamp", "");
        String signature = q.getOrDefault("Signature", "");
        String appName = q.getOrDefault("AppName", "");
        String accessKeyId = q.getOrDefault("AccessKeyId", "");
        String env = q.getOrDefault("Env", "");
        String ver = q.getOrDefault("Ver", "");
        String expectedAk = BackendState.str(state.client, "accessKeyId", accessKeyId);
        if (!expectedAk.equals(accessKeyId) || ts.isEmpty()) {
            sendPlain(ex, plain("401", "应用未授权"));
            return;
        }
        Endpoint endpoint = endpoints.get(path);
        boolean anonymous = token.isEmpty() || "0".equals(token);
        BackendState.Session session = null;
        JsonObject account = null;
        if (anonymous) {
            if (endpoint == null || !anonymousAllowed.getOrDefault(path, false)) {
                sendPlain(ex, plain("401", "请先登录"));
                return;
            }
            if (!"0".equals(signature) && !Wire.signature(appName, accessKeyId, env, ver, ts, "").equals(signature)) {
                sendPlain(ex, plain("401", "签名错误"));
                return;
            }
        } else {
            session = state.session(token);
            if (session == null) {
                sendPlain(ex, plain("401", "登录已失效，请重新登录"));
                return;
            }
            account = state.accountRef(session.uid);
            String secretKey = BackendState.str(account, "secretKey", "");
            if (account == null || !Wire.signature(appName, accessKeyId, env, ver, ts, secretKey).equals(signature)) {
                sendPlain(ex, plain("401", "签名错误"));
                return;
            }
        }
        String key = Wire.requestKey(token, ts);
        JsonObject body;
        try {
            String raw = new String(Wire.readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            JsonObject envelope = JsonParser.parseString(raw).getAsJsonObject();
            body = JsonParser.parseString(Wire.decrypt(key, envelope.get("params").getAsString())).getAsJsonObject();
        } catch (Exception e) {
            sendPlain(ex, plain("400", "请求参数无法解密"));
            return;
        }
        JsonObject reply;
        if (endpoint == null) {
            reply = plain("404", "接口不存在: " + path);
        } else if (session != null && session.expired(System.currentTimeMillis()) && !path.equals("/api/app/account/getToken")) {
            reply = plain("4", "登录已过期");
        } else if (session != null && !uidMatches(body, session.uid)) {
            reply = plain("403", "用户信息不一致");
        } else {
            try {
                reply = endpoint.handle(new Call(path, body, session, account));
            } catch (Exception e) {
                e.printStackTrace();
                reply = plain("500", "服务器错误");
            }
        }
        send(ex, 200, "text/plain; charset=utf-8", Wire.encrypt(key, BackendState.GSON.toJson(reply)));
    }

    private static boolean uidMatches(JsonObject body, String uid) {
        String sent = BackendState.str(body, "uid", "");
        return sent.isEmpty() || "0".equals(sent) || sent.equals(uid);
    }

    private void files(HttpExchange ex, String path) throws IOException {
        if (path.startsWith("/paper/steps/")) {
            String name = path.substring("/paper/steps/".length());
            JsonObject steps = state.stepFile(name.replace("_steps", ""));
            if (steps != null) {
                send(ex, 200, "application/json; charset=utf-8", steps.toString());
                return;
            }
        } else if (path.startsWith("/paper/")) {
            String rest = path.substring("/paper/".length());
            if (rest.endsWith(".zip") && !rest.contains("/")) {
                PaperArchive a = state.archive(rest.substring(0, rest.length() - 4));
                if (a != null) {
                    sendBytes(ex, "application/zip", a.zip);
                    return;
                }
            } else if (rest.contains("/")) {
                PaperArchive a = state.archive(rest.substring(0, rest.indexOf('/')));
                byte[] file = a == null ? null : a.media.get(rest.substring(rest.indexOf('/') + 1));
                if (file != null) {
                    sendBytes(ex, contentType(rest), file);
                    return;
                }
            }
        } else if (path.startsWith("/files/head/") && path.endsWith(".jpg")) {
            byte[] image = state.headImage(path.substring("/files/head/".length(), path.length() - 4));
            if (image != null) {
                sendBytes(ex, "image/jpeg", image);
                return;
            }
        } else if (path.startsWith("/files/img/")) {
            String name = path.substring("/files/img/".length());
            String format = name.toLowerCase().endsWith(".jpg") ? "jpg" : "png";
            sendBytes(ex, contentType(name), Media.picture(name.replaceAll("\\.[a-zA-Z]+$", ""), 640, 320, name.hashCode(), format));
            return;
        } else if (path.startsWith("/files/pdf/") && path.endsWith(".pdf")) {
            sendBytes(ex, "application/pdf", Media.pdf(path.substring("/files/pdf/".length(), path.length() - 4)));
            return;
        } else if (path.startsWith("/h5/")) {
            H5.page(ex, path, state);
            return;
        }
        send(ex, 404, "text/plain; charset=utf-8", "not found");
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) {
            return "image/png";
        }
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (n.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (n.endsWith(".mp4")) {
            return "video/mp4";
        }
        if (n.endsWith(".json")) {
            return "application/json; charset=utf-8";
        }
        if (n.endsWith(".pdf")) {
            return "application/pdf";
        }
        return "application/octet-stream";
    }

    // ------------------------------------------------------------------ replies

    static JsonObject plain(String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        return o;
    }

    static JsonObject ok(JsonElement data) {
        JsonObject o = plain("0", "成功");
        o.add("data", data == null ? JsonNull.INSTANCE : data);
        return o;
    }

    static JsonObject fail(String message) {
        JsonObject o = plain("1", message);
        o.add("data", JsonNull.INSTANCE);
        return o;
    }

    static void sendPlain(HttpExchange ex, JsonObject reply) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", BackendState.GSON.toJson(reply));
    }

    static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    static void sendBytes(HttpExchange ex, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", Long.toString(bytes.length));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    // ------------------------------------------------------------------ endpoints

    private void on(String path, boolean anonymous, Endpoint e) {
        endpoints.put(path, e);
        anonymousAllowed.put(path, anonymous);
    }

    private void register() {
        // accounts
        on("/api/app/v1/account/login", true, this::login);
        on("/api/app/account/login", true, this::login);
        on("/api/app/sms/getCode", true, c -> smsCode(c, true));
        on("/api/app/v1/sms/getcode", true, c -> smsCode(c, false));
        on("/api/app/queryUser/card", true, this::queryCard);
        on("/api/app/account/updatePwdByCard", true, this::updatePwdByCard);
        on("/api/app/account/phone/isRegist", true, this::isRegist);
        on("/api/app/account/updatePwd", false, this::updatePwd);
        on("/api/app/account/getToken", false, this::getToken);
        on("/api/app/account/info", false, c -> ok(accountInfo(c.account)));
        on("/api/app/account/authinfo", false, this::authInfo);
        on("/api/app/account/appVersion", true, c -> ok(BackendState.obj(state.seed, "appVersion").deepCopy()));
        on("/api/app/account/device", true, c -> ok(BackendState.obj(state.seed, "appVersion").deepCopy()));
        on("/api/app/v1/oss/stsInfo", false, this::stsInfo);
        on("/api/app/date/now", true, this::now);
        on("/api/app/auth/test", false, c -> ok(accountInfo(c.account)));
        // home
        on("/api/app/banner/homePage", true, c -> ok(BackendState.obj(state.seed, "homePage").deepCopy()));
        on("/api/app/banner/list", true, c -> ok(BackendState.obj(state.seed, "homePage").deepCopy()));
        on("/api/app/news/list", true, this::newsList);
        // sign-up lists of each kind
        on("/api/app/v1/paper/mySignUplist", false, c -> signUpList(c, "exam", "institution"));
        on("/api/app/v1/paper/performance/mySignUplist", false, c -> signUpList(c, "performance"));
        on("/api/app/v1/paper/shizi/mySignUplist", false, c -> signUpList(c, "training"));
        on("/api/app/v1/paper/ataCloudLesson/mySignUplist", false, c -> signUpList(c, "practice"));
        on("/api/app/ataCloudLesson/synData", false, c -> signUpList(c, "practice"));
        on("/api/app/ataCloudLesson/lessonList", false, this::lessonList);
        // papers
        on("/api/app/paper/last/userSignInfo", false, this::userSignInfo);
        on("/api/app/paper/info", false, this::signInfo);
        on("/api/app/paper/signInfo", false, this::signInfo);
        on("/api/app/paper/signPaperInfo", false, this::signInfo);
        on("/api/app/paper/saveUserPaper", false, this::saveUserPaper);
        on("/api/app/paper/answer/list", false, this::answerList);
        on("/api/app/paper/userSign/answerVideo", false, this::answerVideo);
        on("/api/app/paper/userSign/sendPost", false, this::sendPost);
        on("/api/app/paper/updateDeliveryInfo", false, this::sendPost);
        on("/api/app/paper/face", false, this::faceRecord);
        on("/api/app/paper/question/checkAnswer", false, this::checkAnswer);
        on("/api/app/step/add", false, this::stepAdd);
        on("/api/app/event/add", false, this::eventAdd);
        on("/api/app/examSign/synPay", true, this::synPay);
        on("/api/app/paper/pay", false, this::synPay);
    }

    private JsonObject login(Call c) {
        String account = c.p("account");
        String type = c.p("type");
        JsonObject a = state.findAccount(account);
        if ("1".equals(type)) {
            if (a == null || !state.useSmsCode(BackendState.str(a, "mobile", ""), c.p("smsCode"))) {
                return fail("验证码错误或已过期");
            }
        } else {
            String pwd = c.p("pwd");
            if (a == null || pwd.isEmpty() || !pwd.equalsIgnoreCase(BackendState.str(a, "pwd", ""))) {
                return fail("账号或密码错误");
            }
        }
        if ("1".equals(BackendState.str(a, "disabled", "0"))) {
            return fail("账号已停用");
        }
        BackendState.Session s = state.openSession(BackendState.str(a, "id", ""));
        JsonObject data = accountInfo(a);
        data.addProperty("token", s.token);
        data.addProperty("tokenExpiryTime", Long.toString(s.expirySeconds));
        data.addProperty("secretKey", BackendState.str(a, "secretKey", ""));
        return ok(data);
    }

    /** The account as the app reads it (LoginResult.Data and the account info). */
    private JsonObject accountInfo(JsonObject a) {
        JsonObject data = new JsonObject();
        if (a == null) {
            return data;
        }
        String id = BackendState.str(a, "id", "");
        data.addProperty("id", id);
        data.addProperty("account", BackendState.str(a, "account", BackendState.str(a, "idCardNo", "")));
        data.addProperty("name", BackendState.str(a, "name", ""));
        data.addProperty("idName", BackendState.str(a, "name", ""));
        data.addProperty("idCardNo", BackendState.str(a, "idCardNo", ""));
        data.addProperty("mobile", BackendState.str(a, "mobile", ""));
        data.addProperty("headUrl", state.headUrl(id));
        data.addProperty("authentication", BackendState.str(a, "authentication", "0"));
        for (String menu : new String[]{"zhanyanMenu", "dashikeMenu", "kaojiMenu", "xianxiaMenu"}) {
            data.addProperty(menu, BackendState.str(a, menu, "0"));
        }
        return data;
    }

    private JsonObject smsCode(Call c, boolean returnCode) {
        String phone = c.p("phone");
        if (!phone.matches("1\\d{10}")) {
            return fail("手机号格式不正确");
        }
        if (state.findAccount(phone) == null) {
            return fail("该手机号未注册");
        }
        String code = state.issueSmsCode(phone);
        JsonObject data = new JsonObject();
        data.addProperty("phone", phone);
        if (returnCode) {
            data.addProperty("code", code);
        }
        JsonObject reply = ok(returnCode ? data : null);
        reply.addProperty("message", "验证码已发送");
        return reply;
    }

    private JsonObject queryCard(Call c) {
        JsonObject a = state.findAccount(c.p("idCardNo"));
        if (a == null) {
            JsonObject reply = ok(null);
            reply.addProperty("message", "未查询到该用户");
            return reply;
        }
        JsonObject data = new JsonObject();
        data.addProperty("mobile", BackendState.str(a, "mobile", ""));
        data.addProperty("idCardNo", BackendState.str(a, "idCardNo", ""));
        data.addProperty("name", BackendState.str(a, "name", ""));
        return ok(data);
    }

    private JsonObject updatePwdByCard(Call c) {
        JsonObject a = state.findAccount(c.p("idCardNo"));
        if (a == null) {
            return fail("未查询到该用户");
        }
        String pwd = c.p("pwd");
        if (!pwd.matches("[0-9a-fA-F]{32}")) {
            return fail("密码格式不正确");
        }
        if (!state.useSmsCode(BackendState.str(a, "mobile", ""), c.p("smsCode"))) {
            return fail("验证码错误或已过期");
        }
        state.setPasswordHash(a, pwd);
        return ok(null);
    }

    private JsonObject updatePwd(Call c) {
        String oldPwd = c.p("oldPwd");
        if (!oldPwd.isEmpty() && !oldPwd.equalsIgnoreCase(BackendState.str(c.account, "pwd", ""))) {
            return fail("原密码错误");
        }
        String pwd = c.p("pwd").isEmpty() ? c.p("newPwd") : c.p("pwd");
        if (!pwd.matches("[0-9a-fA-F]{32}")) {
            return fail("密码格式不正确");
        }
        state.setPasswordHash(c.account, pwd);
        return ok(null);
    }

    private JsonObject isRegist(Call c) {
        JsonObject data = new JsonObject();
        data.addProperty("isRegist", state.findAccount(c.p("phone")) == null ? "0" : "1");
        return ok(data);
    }

    private JsonObject getToken(Call c) {
        BackendState.Session fresh = state.renew(c.session);
        JsonObject data = new JsonObject();
        data.addProperty("token", fresh.token);
        data.addProperty("tokenExpiryTime", Long.toString(fresh.expirySeconds));
        return ok(data);
    }

    private JsonObject authInfo(Call c) {
        JsonObject data = new JsonObject();
        data.addProperty("authentication", BackendState.str(c.account, "authentication", "0"));
        return ok(data);
    }

    private JsonObject stsInfo(Call c) {
        JsonObject oss = BackendState.obj(state.seed, "oss");
        JsonObject data = new JsonObject();
        data.addProperty("accessKeyId", "STS." + BackendState.randomHex(8));
        data.addProperty("accessKeySecret", BackendState.randomHex(16));
        data.addProperty("securityToken", BackendState.randomHex(24));
        data.addProperty("requestId", BackendState.randomHex(12).toUpperCase());
        long ttl = oss.has("stsSeconds") ? oss.get("stsSeconds").getAsLong() : 3600;
        data.addProperty("expiration", DateTimeFormatter.ISO_INSTANT.format(
                Instant.ofEpochSecond(System.currentTimeMillis() / 1000 + ttl).atOffset(ZoneOffset.UTC).toInstant()));
        String bucket = BackendState.str(oss, "bucket", "artplatform");
        data.addProperty("bucket", bucket);
        data.addProperty("endpoint", state.ossUrl);
        data.addProperty("url", state.ossUrl + "/" + bucket);
        return ok(data);
    }

    private JsonObject now(Call c) {
        JsonObject data = new JsonObject();
        data.addProperty("sysTime", Long.toString(System.currentTimeMillis()));
        data.addProperty("sysTimeVal", BackendState.format(System.currentTimeMillis()));
        return ok(data);
    }

    private JsonObject newsList(Call c) {
        JsonObject home = BackendState.obj(state.seed, "homePage");
        JsonObject data = new JsonObject();
        data.add("list", BackendState.arr(BackendState.obj(home, "newsBanner"), "newsInfoList").deepCopy());
        return ok(data);
    }

    private JsonObject signUpList(Call c, String... kinds) {
        String examStatus = c.p("examStatus");
        String lessonId = c.p("cloudLessonId");
        int pageNum = Math.max(1, parseInt(c.p("pageNum"), 1));
        int pageSize = Math.max(1, parseInt(c.p("pageSize"), 100));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject s : state.signUpsOf(c.uid(), kinds)) {
            String status = BackendState.str(s, "examStatus", "0");
            if ("1".equals(examStatus) && !"0".equals(status)) {
                continue;
            }
            if ("2".equals(examStatus) && "0".equals(status)) {
                continue;
            }
            if (!lessonId.isEmpty() && !lessonId.equals(BackendState.str(s, "_lessonId", lessonId))) {
                continue;
            }
            rows.add(s);
        }
        JsonArray list = new JsonArray();
        for (int i = (pageNum - 1) * pageSize; i < Math.min(rows.size(), pageNum * pageSize); i++) {
            list.add(BackendState.publicCopy(rows.get(i)));
        }
        JsonObject data = new JsonObject();
        data.add("list", list);
        data.addProperty("total", rows.size());
        data.addProperty("pageNum", pageNum);
        data.addProperty("pageSize", pageSize);
        return ok(data);
    }

    private JsonObject lessonList(Call c) {
        JsonArray list = new JsonArray();
        for (JsonElement e : BackendState.arr(state.seed, "lessons")) {
            JsonObject lesson = e.getAsJsonObject();
            String owner = BackendState.str(lesson, "_uid", "");
            if (owner.isEmpty() || owner.equals(c.uid())) {
                list.add(BackendState.publicCopy(lesson));
            }
        }
        JsonObject data = new JsonObject();
        data.add("list", list);
        data.addProperty("total", list.size());
        return ok(data);
    }

    private JsonObject ownSignUp(Call c) {
        JsonObject s = state.signUpRef(c.p("userSignId"));
        if (s == null || !c.uid().equals(BackendState.str(s, "_uid", ""))) {
            return null;
        }
        return s;
    }

    private JsonObject userSignInfo(Call c) {
        JsonObject s = ownSignUp(c);
        if (s == null) {
            return fail("报名信息不存在");
        }
        String paperId = c.p("paperId");
        if (!paperId.isEmpty() && !paperId.equals(BackendState.str(s, "paperId", ""))) {
            return fail("试卷信息不一致");
        }
        JsonObject data = BackendState.publicCopy(s);
        if (!data.has("available")) {
            data.addProperty("available", "1");
        }
        return ok(data);
    }

    private JsonObject signInfo(Call c) {
        JsonObject s = ownSignUp(c);
        if (s == null && !c.p("paperId").isEmpty()) {
            for (JsonObject candidate : state.signUpsOf(c.uid())) {
                if (c.p("paperId").equals(BackendState.str(candidate, "paperId", ""))) {
                    s = candidate;
                    break;
                }
            }
        }
        return s == null ? fail("报名信息不存在") : ok(BackendState.publicCopy(s));
    }

    private JsonObject saveUserPaper(Call c) {
        JsonObject s = ownSignUp(c);
        if (s == null) {
            return fail("报名信息不存在");
        }
        if (!c.p("paperId").equals(BackendState.str(s, "paperId", ""))) {
            return fail("试卷信息不一致");
        }
        if (!c.body.has("jsonData")) {
            return fail("答卷内容为空");
        }
        JsonElement jsonData = c.body.get("jsonData");
        if (jsonData.isJsonPrimitive()) {
            try {
                JsonParser.parseString(jsonData.getAsString());
            } catch (RuntimeException e) {
                return fail("答卷格式错误");
            }
        }
        state.savePaper(s, c.body);
        JsonObject data = new JsonObject();
        data.addProperty("userPaperUuid", c.p("userPaperUuid"));
        data.addProperty("submitDateVal", BackendState.str(s, "submitDateVal", ""));
        return ok(data);
    }

    private JsonObject answerList(Call c) {
        JsonObject s = ownSignUp(c);
        if (s == null) {
            return fail("报名信息不存在");
        }
        JsonArray list = new JsonArray();
        for (JsonObject sync : state.syncsOf(BackendState.str(s, "id", ""))) {
            list.add(BackendState.publicCopy(sync));
        }
        return ok(list);
    }

    private JsonObject answerVideo(Call c) {
        JsonObject s = ownSignUp(c);
        if (s == null) {
            return fail("报名信息不存在");
        }
        String video = BackendState.str(s, "_videoUrl", "");
        for (JsonElement e : state.savedAnswers(BackendState.str(s, "id", ""))) {
            if (!e.isJsonObject()) {
                continue;
            }
            for (String k : new String[]{"textVideoUrl", "declaimUrl"}) {
                String v = BackendState.str(e.getAsJsonObject(), k, "");
                if (!v.isEmpty()) {
                    video = v;
                }
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("videoUrl", video);
        return ok(data);
    }

    private JsonObject sendPost(Call c) {
        JsonObject s = ownSignUp(c);
        if (s == null) {
            return fail("报名信息不存在");
        }
        String number = "";
        for (String k : new String[]{"candidateExpressNo", "expressNo", "postNum", "courierNo", "postNumber", "number"}) {
            if (!c.p(k).isEmpty()) {
                number = c.p(k).trim();
                break;
            }
        }
        if (number.isEmpty()) {
            return fail("请输入快递单号");
        }
        synchronized (state) {
            s.addProperty("candidateExpressNo", number);
            s.addProperty("expressStatus", "1");
            for (String k : new String[]{"expressCompany", "deliveryName", "deliveryPhone", "deliveryAddress"}) {
                if (!c.p(k).isEmpty()) {
                    s.addProperty(k, c.p(k));
                }
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("candidateExpressNo", number);
        data.addProperty("userSignId", BackendState.str(s, "id", ""));
        return ok(data);
    }

    private JsonObject faceRecord(Call c) {
        state.addFaceRecord(c.uid(), c.body);
        return ok(null);
    }

    private JsonObject checkAnswer(Call c) {
        if (ownSignUp(c) == null) {
            return fail("报名信息不存在");
        }
        state.addAnswerCheck(c.uid(), c.body);
        return ok(null);
    }

    private JsonObject stepAdd(Call c) {
        if (ownSignUp(c) == null) {
            return fail("报名信息不存在");
        }
        state.addStep(c.uid(), c.body);
        return ok(null);
    }

    private JsonObject eventAdd(Call c) {
        String opCode = c.p("opCode");
        if (opCode.isEmpty()) {
            return fail("缺少opCode");
        }
        JsonObject s = c.p("userSignId").isEmpty() ? null : ownSignUp(c);
        state.addEvent(c.uid(), c.body);
        if (s != null && "join".equals(opCode)) {
            synchronized (state) {
                if (!s.has("firstLoginDateVal") || s.get("firstLoginDateVal").isJsonNull()
                        || BackendState.str(s, "firstLoginDateVal", "").isEmpty()) {
                    s.addProperty("firstLoginDateVal", BackendState.format(System.currentTimeMillis()));
                }
            }
        }
        if (s != null && "synfile".equals(opCode)) {
            JsonObject sync = new JsonObject();
            sync.addProperty("userSignId", BackendState.str(s, "id", ""));
            sync.addProperty("paperId", BackendState.str(s, "paperId", ""));
            sync.addProperty("deviceName", c.p("deviceName"));
            sync.addProperty("totalNum", parseInt(c.p("totalNum"), 0));
            sync.addProperty("answerNum", parseInt(c.p("answerNum"), 0));
            long at = parseLong(c.p("appOpDate"), System.currentTimeMillis());
            sync.addProperty("appOpDateVal", BackendState.format(at));
            sync.addProperty("fileUrl", c.p("fileUrl"));
            sync.addProperty("paperUrl", c.p("paperUrl"));
            state.addSync(c.uid(), sync);
        }
        return ok(null);
    }

    private JsonObject synPay(Call c) {
        state.addPayment(c.uid(), c.body);
        JsonObject data = new JsonObject();
        data.addProperty("payNum", c.p("payNum"));
        // The payment stand-ins never pay, so the order stays unpaid.
        data.addProperty("payStatus", "1");
        JsonObject reply = ok(data);
        reply.addProperty("message", "订单未支付");
        return reply;
    }

    static int parseInt(String s, int fallback) {
        try {
            return (int) Double.parseDouble(s);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    static long parseLong(String s, long fallback) {
        try {
            return (long) Double.parseDouble(s);
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
