// Replaces the live-room backend paths under cm/app/v2 (UTIL_LIVE_URL and youXunServerInfo.url):
// plain JSON bodies signed by the query parameter sign = md5(JSON of the body with "authKey" = the
// room's youxunKey); replies {"code":true,"message":...,"data":AES(youxunKey, payload)} as the app's
// ResultV2 reads them. Room status, device info, video and log reports are recorded.
package com.aldetia.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Live {
    private static final Gson APP_GSON = new Gson();

    private Live() {
    }

    static void handle(BackendState state, HttpExchange ex, String path) throws IOException {
        String sign = Backend.query(ex.getRequestURI().getRawQuery()).getOrDefault("sign", "");
        JsonObject body;
        try {
            body = JsonParser.parseString(new String(Wire.readAll(ex.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            Backend.sendPlain(ex, reply(false, "参数错误", null));
            return;
        }
        String[] room = matchKey(state, body, sign);
        if (room == null) {
            Backend.sendPlain(ex, reply(false, "签名错误", null));
            return;
        }
        String key = room[0];
        String examId = BackendState.str(body, "examId", room[1]);
        String personId = BackendState.str(body, "personId", room[2]);
        String p = path.substring("/cm/app/v2/".length());
        JsonObject live = state.live();
        switch (p) {
            case "exam/buttons":
                Backend.sendPlain(ex, reply(true, "success", Wire.encrypt(key, APP_GSON.toJson(BackendState.arr(live, "buttons")))));
                return;
            case "exam/questions": {
                JsonArray questions = new JsonArray();
                for (JsonElement q : BackendState.arr(live, "questions")) {
                    JsonObject copy = q.getAsJsonObject().deepCopy();
                    for (String k : new String[]{"showStart", "showEnd"}) {
                        if (copy.has(k)) {
                            copy.add(k, new JsonPrimitive(Backend.parseLong(BackendState.str(copy, k, "0"), 0)));
                        }
                    }
                    questions.add(copy);
                }
                Backend.sendPlain(ex, reply(true, "success", Wire.encrypt(key, APP_GSON.toJson(questions))));
                return;
            }
            case "exam/broadcast/list": {
                JsonArray list = new JsonArray();
                int id = 1;
                for (JsonElement b : BackendState.arr(live, "broadcasts")) {
                    JsonObject copy = b.getAsJsonObject().deepCopy();
                    if (!copy.has("id")) {
                        copy.addProperty("id", id);
                    }
                    id++;
                    copy.add("sendTime", new JsonPrimitive(Backend.parseLong(BackendState.str(copy, "sendTime", "0"), 0)));
                    list.add(copy);
                }
                JsonObject data = new JsonObject();
                data.add("list", list);
                Backend.sendPlain(ex, reply(true, "success", Wire.encrypt(key, APP_GSON.toJson(data))));
                return;
            }
            case "person/room/status": {
                state.addLiveReport(path, body);
                JsonArray audio = new JsonArray();
                for (JsonObject a : state.takeLiveAudio(examId, personId)) {
                    audio.add(a);
                }
                JsonObject data = new JsonObject();
                data.add("data", audio);
                Backend.sendPlain(ex, reply(true, "success", Wire.encrypt(key, APP_GSON.toJson(data))));
                return;
            }
            case "person/deviceInfo":
            case "person/video/add":
            case "upload/agora/log":
                state.addLiveReport(path, body);
                Backend.sendPlain(ex, reply(true, "success", null));
                return;
            default:
                Backend.sendPlain(ex, reply(false, "接口不存在", null));
        }
    }

    private static JsonObject reply(boolean code, String message, String data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        o.addProperty("data", data);
        return o;
    }

    /**
     * Finds the room key that makes md5(body with "authKey" put back) equal to sign. The app builds
     * the signed text from a TreeMap or a HashMap and drops authKey before sending, so every position
     * of authKey in the received key order is tried.
     */
    static String[] matchKey(BackendState state, JsonObject body, String sign) {
        List<String[]> keys = new ArrayList<>(state.liveKeys());
        String examId = BackendState.str(body, "examId", null);
        String personId = BackendState.str(body, "personId", null);
        keys.sort((a, b) -> Boolean.compare(!matches(b, examId, personId), !matches(a, examId, personId)));
        List<Map.Entry<String, JsonElement>> entries = new ArrayList<>(body.entrySet());
        for (String[] key : keys) {
            for (int pos = 0; pos <= entries.size(); pos++) {
                JsonObject candidate = new JsonObject();
                for (int i = 0; i <= entries.size(); i++) {
                    if (i == pos) {
                        candidate.addProperty("authKey", key[0]);
                    }
                    if (i < entries.size()) {
                        candidate.add(entries.get(i).getKey(), entries.get(i).getValue());
                    }
                }
                if (Wire.md5(APP_GSON.toJson(candidate)).equalsIgnoreCase(sign)) {
                    return key;
                }
            }
        }
        return null;
    }

    private static boolean matches(String[] key, String examId, String personId) {
        return (examId == null || examId.equals(key[1])) && (personId == null || personId.equals(key[2]));
    }
}
