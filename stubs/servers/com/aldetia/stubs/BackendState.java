// Replaces the data kept by the app's backend: accounts, sessions, SMS codes, sign-ups of each kind,
// papers and their archives, and everything the app sends back (saved papers, events, steps, sync
// files, courier numbers, face records, payments, live-room reports). Loaded from
// stubs/servers/seed.json at start; changes as the app acts. Tests read and drive it through the
// public methods (Servers.backend()).
package com.aldetia.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendState {
    public static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    public static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One logged-in session. */
    public static final class Session {
        public final String token;
        public final String uid;
        public final long issuedAt;
        public final long expirySeconds;

        Session(String token, String uid, long issuedAt, long expirySeconds) {
            this.token = token;
            this.uid = uid;
            this.issuedAt = issuedAt;
            this.expirySeconds = expirySeconds;
        }

        public boolean expired(long now) {
            return now >= issuedAt + expirySeconds * 1000L;
        }
    }

    private static final class SmsCode {
        final String code;
        final long expiresAt;

        SmsCode(String code, long expiresAt) {
            this.code = code;
            this.expiresAt = expiresAt;
        }
    }

    final String backendUrl;
    final String ossUrl;
    final JsonObject seed;
    final JsonObject client;
    final String paperSecret;
    final long tokenExpirySeconds;
    final long smsTtlSeconds;

    private final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, SmsCode> smsCodes = new LinkedHashMap<>();
    private final List<JsonObject> signUps = new ArrayList<>();
    private final Map<String, PaperArchive> archives = new LinkedHashMap<>();
    private final Map<String, JsonObject> stepFiles = new LinkedHashMap<>();
    private final Map<String, JsonObject> savedPapers = new LinkedHashMap<>();
    private final Map<String, byte[]> headImages = new LinkedHashMap<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final List<JsonObject> steps = new ArrayList<>();
    private final List<JsonObject> syncs = new ArrayList<>();
    private final List<JsonObject> faceRecords = new ArrayList<>();
    private final List<JsonObject> payments = new ArrayList<>();
    private final List<JsonObject> answerChecks = new ArrayList<>();
    private final List<JsonObject> liveReports = new ArrayList<>();
    private final Map<String, List<JsonObject>> liveAudio = new LinkedHashMap<>();

    BackendState(JsonObject rawSeed, String backendUrl, String ossUrl, String visionUrl) {
        this.backendUrl = backendUrl;
        this.ossUrl = ossUrl;
        this.seed = resolve(rawSeed, backendUrl, ossUrl, visionUrl).getAsJsonObject();
        this.client = obj(seed, "client");
        this.paperSecret = str(seed, "paperSecret", "artplatform-paper");
        this.tokenExpirySeconds = seed.has("tokenExpirySeconds") ? seed.get("tokenExpirySeconds").getAsLong() : 7200;
        this.smsTtlSeconds = seed.has("smsCodeTtlSeconds") ? seed.get("smsCodeTtlSeconds").getAsLong() : 300;
        for (JsonElement e : arr(seed, "accounts")) {
            JsonObject account = e.getAsJsonObject().deepCopy();
            if (!account.has("secretKey")) {
                account.addProperty("secretKey", randomHex(16));
            }
            accounts.put(str(account, "id", ""), account);
        }
        for (JsonElement e : arr(seed, "papers")) {
            JsonObject paper = e.getAsJsonObject();
            PaperArchive archive = PaperArchive.build(paper, paperSecret, backendUrl);
            archives.put(archive.paperId, archive);
            if (paper.has("steps")) {
                stepFiles.put(archive.paperId, paper.getAsJsonObject("steps"));
            }
        }
        for (JsonElement e : arr(seed, "signUps")) {
            JsonObject signUp = e.getAsJsonObject().deepCopy();
            String paperId = str(signUp, "paperId", "");
            PaperArchive archive = archives.get(paperId);
            if (archive != null) {
                signUp.addProperty("formalExamPaperUrl", backendUrl + "/paper/" + archive.zipName());
                signUp.addProperty("formalExamPaperMd5", archive.zipMd5);
                if (stepFiles.containsKey(paperId) && !signUp.has("stepJson")) {
                    JsonObject stepJson = new JsonObject();
                    stepJson.addProperty("url", backendUrl + "/paper/steps/" + paperId + "_steps");
                    stepJson.addProperty("examBeginStepIds", stepIds(stepFiles.get(paperId)));
                    signUp.addProperty("stepJson", GSON.toJson(stepJson));
                }
            }
            JsonObject account = accounts.get(str(signUp, "_uid", ""));
            if (account != null) {
                if (!signUp.has("idCardNo")) {
                    signUp.addProperty("idCardNo", str(account, "idCardNo", ""));
                }
                if (!signUp.has("idName")) {
                    signUp.addProperty("idName", str(account, "name", ""));
                }
                if (!signUp.has("headUrl")) {
                    signUp.addProperty("headUrl", headUrl(str(account, "id", "")));
                }
            }
            signUps.add(signUp);
        }
    }

    // ------------------------------------------------------------------ loading

    /** Reads the seed: system property stubs.seed, then stubs/servers/seed.json from here upwards. */
    static JsonObject loadSeed() {
        String configured = System.getProperty("stubs.seed");
        List<File> candidates = new ArrayList<>();
        if (configured != null && !configured.isEmpty()) {
            candidates.add(new File(configured));
        }
        List<File> starts = new ArrayList<>();
        starts.add(new File("").getAbsoluteFile());
        try {
            starts.add(new File(BackendState.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception ignored) {
            // no code source: the working directory is enough
        }
        for (File dir : starts) {
            while (dir != null) {
                candidates.add(new File(dir, "stubs/servers/seed.json"));
                dir = dir.getParentFile();
            }
        }
        for (File file : candidates) {
            if (file.isFile()) {
                try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                    return JsonParser.parseReader(reader).getAsJsonObject();
                } catch (IOException e) {
                    throw new IllegalStateException("seed not readable: " + file, e);
                }
            }
        }
        InputStream in = BackendState.class.getResourceAsStream("/seed.json");
        if (in != null) {
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("stubs/servers/seed.json not found (set -Dstubs.seed=<file>)");
    }

    private static final Pattern TOKEN = Pattern.compile("\\{\\{(now|nowMs|today|backend|oss|vision)([+-]\\d+[smhd])?}}");

    /** Replaces {{now+2h}}, {{now-1d}}, {{nowMs}}, {{today}}, {{backend}}, {{oss}}, {{vision}} in strings. */
    static JsonElement resolve(JsonElement e, String backend, String oss, String vision) {
        if (e.isJsonObject()) {
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                out.add(entry.getKey(), resolve(entry.getValue(), backend, oss, vision));
            }
            return out;
        }
        if (e.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement item : e.getAsJsonArray()) {
                out.add(resolve(item, backend, oss, vision));
            }
            return out;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            String s = e.getAsString();
            Matcher m = TOKEN.matcher(s);
            StringBuffer sb = new StringBuffer();
            boolean any = false;
            while (m.find()) {
                any = true;
                long offset = 0;
                if (m.group(2) != null) {
                    String o = m.group(2);
                    long amount = Long.parseLong(o.substring(1, o.length() - 1));
                    long unit = o.endsWith("s") ? 1000L : o.endsWith("m") ? 60_000L : o.endsWith("h") ? 3_600_000L : 86_400_000L;
                    offset = (o.startsWith("-") ? -1 : 1) * amount * unit;
                }
                long at = System.currentTimeMillis() + offset;
                String value;
                switch (m.group(1)) {
                    case "nowMs":
                        value = Long.toString(at);
                        break;
                    case "today":
                        value = LocalDateTime.ofInstant(Instant.ofEpochMilli(at), ZONE).toLocalDate().toString();
                        break;
                    case "backend":
                        value = backend;
                        break;
                    case "oss":
                        value = oss;
                        break;
                    case "vision":
                        value = vision;
                        break;
                    default:
                        value = format(at);
                }
                m.appendReplacement(sb, Matcher.quoteReplacement(value));
            }
            if (!any) {
                return e;
            }
            m.appendTail(sb);
            return new JsonPrimitive(sb.toString());
        }
        return e;
    }

    private static String stepIds(JsonObject steps) {
        StringBuilder ids = new StringBuilder();
        for (JsonElement group : arr(steps, "examBeginList")) {
            for (JsonElement step : arr(group.getAsJsonObject(), "stepList")) {
                if (ids.length() > 0) {
                    ids.append(',');
                }
                ids.append(step.getAsJsonObject().get("id").getAsString());
            }
        }
        return ids.toString();
    }

    // ------------------------------------------------------------------ helpers

    public static String format(long epochMs) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMs), ZONE).format(DATE_TIME);
    }

    public static long parse(String dateTime) {
        if (dateTime == null || dateTime.trim().isEmpty()) {
            return -1;
        }
        try {
            return LocalDateTime.parse(dateTime.trim(), DATE_TIME).atZone(ZONE).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Wire.hex(b);
    }

    static String str(JsonObject o, String key, String fallback) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
            return fallback;
        }
        JsonElement e = o.get(key);
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isNumber()) {
                double d = p.getAsDouble();
                if (d == Math.rint(d) && !Double.isInfinite(d)) {
                    return Long.toString((long) d);
                }
            }
            return p.getAsString();
        }
        return e.toString();
    }

    static JsonObject obj(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
    }

    static JsonArray arr(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    /** Copy of a record without the internal "_..." keys. */
    static JsonObject publicCopy(JsonObject record) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : record.entrySet()) {
            if (!e.getKey().startsWith("_")) {
                out.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ accounts and sessions

    public synchronized JsonObject account(String uid) {
        JsonObject a = accounts.get(uid);
        return a == null ? null : a.deepCopy();
    }

    synchronized JsonObject accountRef(String uid) {
        return accounts.get(uid);
    }

    /** Finds an account by ID-card number, account name or mobile. */
    public synchronized JsonObject findAccount(String key) {
        if (key == null) {
            return null;
        }
        String k = key.trim();
        for (JsonObject a : accounts.values()) {
            if (k.equalsIgnoreCase(str(a, "idCardNo", "")) || k.equals(str(a, "account", "")) || k.equals(str(a, "mobile", ""))) {
                return a;
            }
        }
        return null;
    }

    /** True when the plain password is the account's current one. */
    public synchronized boolean checkPassword(String idCardNo, String plainPassword) {
        JsonObject a = findAccount(idCardNo);
        return a != null && Wire.md5(plainPassword).equalsIgnoreCase(str(a, "pwd", ""));
    }

    /** Creates an account (H5 registration); returns an error message or null. */
    public synchronized String register(String name, String idCardNo, String mobile, String plainPassword) {
        if (name == null || name.trim().isEmpty() || idCardNo == null || !idCardNo.trim().matches("\\d{17}[\\dXx]")) {
            return "请填写姓名和18位证件号";
        }
        if (mobile == null || !mobile.trim().matches("1\\d{10}")) {
            return "手机号格式不正确";
        }
        if (plainPassword == null || plainPassword.length() < 6) {
            return "密码至少6位";
        }
        if (findAccount(idCardNo) != null || findAccount(mobile) != null) {
            return "该证件号或手机号已注册";
        }
        long id = 1000;
        for (String existing : accounts.keySet()) {
            try {
                id = Math.max(id, Long.parseLong(existing));
            } catch (NumberFormatException ignored) {
                // ids of the seed are numeric
            }
        }
        JsonObject a = new JsonObject();
        a.addProperty("id", Long.toString(id + 1));
        a.addProperty("account", idCardNo.trim().toUpperCase());
        a.addProperty("idCardNo", idCardNo.trim().toUpperCase());
        a.addProperty("name", name.trim());
        a.addProperty("mobile", mobile.trim());
        a.addProperty("pwd", Wire.md5(plainPassword));
        a.addProperty("secretKey", randomHex(16));
        a.addProperty("authentication", "0");
        accounts.put(Long.toString(id + 1), a);
        return null;
    }

    synchronized void setPasswordHash(JsonObject account, String md5Hex) {
        account.addProperty("pwd", md5Hex.toLowerCase());
    }

    synchronized Session openSession(String uid) {
        Session s = new Session(randomHex(16), uid, System.currentTimeMillis(), tokenExpirySeconds);
        sessions.put(s.token, s);
        return s;
    }

    synchronized Session session(String token) {
        return token == null ? null : sessions.get(token);
    }

    /** Issues a fresh token for a session's account; the old token keeps working until it expires. */
    synchronized Session renew(Session old) {
        return openSession(old.uid);
    }

    /** Makes a session's token expire now (tests of the refresh path). */
    public synchronized void expireToken(String token) {
        Session s = sessions.get(token);
        if (s != null) {
            sessions.put(token, new Session(s.token, s.uid, System.currentTimeMillis() - s.expirySeconds * 1000L - 1, s.expirySeconds));
        }
    }

    /** Tokens currently issued to an account. */
    public synchronized List<String> tokensOf(String uid) {
        List<String> out = new ArrayList<>();
        for (Session s : sessions.values()) {
            if (s.uid.equals(uid)) {
                out.add(s.token);
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ SMS codes

    synchronized String issueSmsCode(String phone) {
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        smsCodes.put(phone, new SmsCode(code, System.currentTimeMillis() + smsTtlSeconds * 1000L));
        return code;
    }

    /** The last SMS code sent to a phone, or null (what the user would read on the phone). */
    public synchronized String smsCode(String phone) {
        SmsCode c = smsCodes.get(phone);
        return c == null ? null : c.code;
    }

    /** Checks and consumes a code. */
    synchronized boolean useSmsCode(String phone, String code) {
        SmsCode c = smsCodes.get(phone);
        if (c == null || code == null || !c.code.equals(code.trim()) || System.currentTimeMillis() > c.expiresAt) {
            return false;
        }
        smsCodes.remove(phone);
        return true;
    }

    // ------------------------------------------------------------------ sign-ups and papers

    /** Sign-ups of an account of one kind (exam, institution, practice, training, performance), with their current status. */
    synchronized List<JsonObject> signUpsOf(String uid, String... kinds) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject s : signUps) {
            if (!uid.equals(str(s, "_uid", ""))) {
                continue;
            }
            String kind = str(s, "_kind", "exam");
            boolean match = kinds.length == 0;
            for (String k : kinds) {
                match |= k.equals(kind);
            }
            if (match) {
                refreshStatus(s);
                out.add(s);
            }
        }
        return out;
    }

    synchronized JsonObject signUpRef(String userSignId) {
        for (JsonObject s : signUps) {
            if (str(s, "id", "").equals(userSignId)) {
                refreshStatus(s);
                return s;
            }
        }
        return null;
    }

    /** The current state of a sign-up as the app receives it (copy). */
    public synchronized JsonObject signUp(String userSignId) {
        JsonObject s = signUpRef(userSignId);
        return s == null ? null : publicCopy(s);
    }

    /** Changes (or clears, with null) one field of a sign-up, as the back office would (tests of the rules the field drives). */
    public synchronized void setSignUpField(String userSignId, String key, String value) {
        JsonObject s = signUpRef(userSignId);
        if (s != null) {
            s.add(key, value == null ? JsonNull.INSTANCE : new JsonPrimitive(value));
        }
    }

    private void refreshStatus(JsonObject s) {
        if (!"online".equalsIgnoreCase(str(s, "examWay", "online"))) {
            return;
        }
        if ("0".equals(str(s, "examStatus", "0"))) {
            long end = parse(str(s, "examEndDateVal", ""));
            if (end > 0 && System.currentTimeMillis() > end) {
                s.addProperty("examStatus", "2");
            }
        }
    }

    public synchronized PaperArchive archive(String paperId) {
        return archives.get(paperId);
    }

    public synchronized JsonObject stepFile(String paperId) {
        JsonObject steps = stepFiles.get(paperId);
        return steps == null ? null : steps.deepCopy();
    }

    synchronized void savePaper(JsonObject signUp, JsonObject body) {
        String id = str(signUp, "id", "");
        JsonObject saved = body.deepCopy();
        saved.addProperty("_savedAt", System.currentTimeMillis());
        savedPapers.put(id, saved);
        if ("practice".equals(str(signUp, "_kind", ""))) {
            return; // a practice paper stays open: it can be practised again
        }
        signUp.addProperty("examStatus", "1");
        signUp.addProperty("submitDateVal", format(System.currentTimeMillis()));
    }

    /** The last paper the app submitted for a sign-up (body of saveUserPaper), or null. */
    public synchronized JsonObject savedPaper(String userSignId) {
        JsonObject p = savedPapers.get(userSignId);
        return p == null ? null : p.deepCopy();
    }

    /** The answers list of the last submitted paper (jsonData parsed), or an empty list. */
    public synchronized JsonArray savedAnswers(String userSignId) {
        JsonObject p = savedPapers.get(userSignId);
        if (p == null || !p.has("jsonData") || p.get("jsonData").isJsonNull()) {
            return new JsonArray();
        }
        JsonElement data = p.get("jsonData");
        if (data.isJsonPrimitive()) {
            try {
                data = JsonParser.parseString(data.getAsString());
            } catch (RuntimeException e) {
                return new JsonArray();
            }
        }
        return data.isJsonArray() ? data.getAsJsonArray().deepCopy() : new JsonArray();
    }

    // ------------------------------------------------------------------ what the app reports

    synchronized void record(List<JsonObject> list, String uid, JsonObject body) {
        JsonObject r = body.deepCopy();
        r.addProperty("_uid", uid);
        r.addProperty("_at", System.currentTimeMillis());
        list.add(r);
    }

    synchronized void addEvent(String uid, JsonObject body) {
        record(events, uid, body);
    }

    synchronized void addStep(String uid, JsonObject body) {
        record(steps, uid, body);
    }

    synchronized void addSync(String uid, JsonObject sync) {
        record(syncs, uid, sync);
    }

    synchronized void addFaceRecord(String uid, JsonObject body) {
        record(faceRecords, uid, body);
    }

    synchronized void addPayment(String uid, JsonObject body) {
        record(payments, uid, body);
    }

    synchronized void addAnswerCheck(String uid, JsonObject body) {
        record(answerChecks, uid, body);
    }

    synchronized void addLiveReport(String path, JsonObject body) {
        JsonObject r = body.deepCopy();
        r.addProperty("_path", path);
        r.addProperty("_at", System.currentTimeMillis());
        liveReports.add(r);
    }

    synchronized List<JsonObject> syncsOf(String userSignId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject s : syncs) {
            if (userSignId.equals(str(s, "userSignId", ""))) {
                out.add(s);
            }
        }
        return out;
    }

    private static List<JsonObject> copies(List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list) {
            out.add(o.deepCopy());
        }
        return Collections.unmodifiableList(out);
    }

    /** Bodies of /api/app/event/add, oldest first (with _uid and _at). */
    public synchronized List<JsonObject> events() {
        return copies(events);
    }

    /** Bodies of /api/app/step/add. */
    public synchronized List<JsonObject> steps() {
        return copies(steps);
    }

    /** Sync uploads (event "synfile"), as answer/list returns them. */
    public synchronized List<JsonObject> syncs() {
        return copies(syncs);
    }

    /** Bodies of /api/app/paper/face. */
    public synchronized List<JsonObject> faceRecords() {
        return copies(faceRecords);
    }

    /** Bodies of /api/app/examSign/synPay and /api/app/paper/pay. */
    public synchronized List<JsonObject> payments() {
        return copies(payments);
    }

    /** Bodies of /api/app/paper/question/checkAnswer. */
    public synchronized List<JsonObject> answerChecks() {
        return copies(answerChecks);
    }

    /** Bodies of the cm/app/v2 live paths (with _path). */
    public synchronized List<JsonObject> liveReports() {
        return copies(liveReports);
    }

    /** Queues a spoken prompt the next room-status call of that person receives (cm/app/v2/person/room/status). */
    public synchronized void queueLiveAudio(String examId, String personId, String fileUri, String content) {
        JsonObject a = new JsonObject();
        a.addProperty("fileUri", fileUri);
        a.addProperty("content", content);
        liveAudio.computeIfAbsent(examId + "/" + personId, k -> new ArrayList<>()).add(a);
    }

    synchronized List<JsonObject> takeLiveAudio(String examId, String personId) {
        List<JsonObject> list = liveAudio.remove(examId + "/" + personId);
        return list == null ? new ArrayList<>() : list;
    }

    // ------------------------------------------------------------------ files

    String headUrl(String uid) {
        return backendUrl + "/files/head/" + uid + ".jpg";
    }

    /** The head photo of an account (JPEG), the reference picture of the vision service. */
    public synchronized byte[] headImage(String uid) {
        if (!accounts.containsKey(uid)) {
            return null;
        }
        return headImages.computeIfAbsent(uid, k -> Media.portrait(Long.parseLong(k.replaceAll("\\D", "0")), "jpg")).clone();
    }

    /** Reference photo by ID-card number, or null. */
    public synchronized byte[] headImageByIdCard(String idCardNo) {
        JsonObject a = findAccount(idCardNo);
        return a == null ? null : headImage(str(a, "id", ""));
    }

    /** Reference photo of a live-room person id (liveInfo.personId of a sign-up), or null. */
    public synchronized byte[] headImageByPersonId(String personId) {
        for (JsonObject s : signUps) {
            JsonObject live = obj(s, "liveInfo");
            if (personId != null && personId.equals(str(live, "personId", null))) {
                return headImage(str(s, "_uid", ""));
            }
        }
        return null;
    }

    /** Every youxunKey of the seed's live rooms, with examId and personId. */
    synchronized List<String[]> liveKeys() {
        List<String[]> out = new ArrayList<>();
        for (JsonObject s : signUps) {
            JsonObject live = obj(s, "liveInfo");
            if (live.has("youxunKey")) {
                out.add(new String[]{str(live, "youxunKey", ""), str(live, "examId", ""), str(live, "personId", "")});
            }
        }
        return out;
    }

    JsonObject live() {
        return obj(seed, "live");
    }

    static JsonElement nullToJson(Object o) {
        return o == null ? JsonNull.INSTANCE : GSON.toJsonTree(o);
    }
}
