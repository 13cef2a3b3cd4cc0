// Replaces the monitoring WebSocket server (URLUtils.SOCKET, port 18083) on the served Java-WebSocket
// server. The app connects to ws://127.0.0.1:18083/<paperId>?fromId=<uid>&userSignId=<signId> and sends
// WebSocketModel JSON (opCode, content, device, battery, ...). Every message is recorded; tests push the
// server messages the app handles (SocketReadMessageResult JSON with a non-null showMsg): 301/302 photo
// answer verdicts, 222 remaining recording count, 304 forced submit ("收卷"), 307/308 camera switch.
package com.aldetia.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class MonitorSocketServer extends WebSocketServer {
    /** One message the app sent, with the room it came from. */
    public static final class Message {
        public final String paperId;
        public final String fromId;
        public final String userSignId;
        public final String text;
        public final long at;

        Message(String paperId, String fromId, String userSignId, String text) {
            this.paperId = paperId;
            this.fromId = fromId;
            this.userSignId = userSignId;
            this.text = text;
            this.at = System.currentTimeMillis();
        }

        /** The message as JSON, or null when it is not JSON. */
        public JsonObject json() {
            try {
                return JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                return null;
            }
        }

        /** Its opCode ("" when absent). */
        public String opCode() {
            JsonObject o = json();
            return o == null || !o.has("opCode") || o.get("opCode").isJsonNull() ? "" : o.get("opCode").getAsString();
        }
    }

    private static final class Room {
        final String paperId;
        final String fromId;
        final String userSignId;

        Room(String paperId, String fromId, String userSignId) {
            this.paperId = paperId;
            this.fromId = fromId;
            this.userSignId = userSignId;
        }
    }

    private final List<Message> messages = new CopyOnWriteArrayList<>();
    private final List<String> connections = new CopyOnWriteArrayList<>();
    private final CountDownLatch started = new CountDownLatch(1);

    MonitorSocketServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
        setConnectionLostTimeout(60);
    }

    void startAndWait() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("monitor socket server did not start");
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        URI uri = URI.create(handshake.getResourceDescriptor());
        Map<String, String> q = Backend.query(uri.getRawQuery());
        String path = uri.getPath() == null ? "" : uri.getPath();
        String paperId = path.startsWith("/") ? path.substring(1) : path;
        Room room = new Room(paperId, q.getOrDefault("fromId", ""), q.getOrDefault("userSignId", ""));
        conn.setAttachment(room);
        connections.add(handshake.getResourceDescriptor());
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        Room room = conn.getAttachment();
        messages.add(new Message(room == null ? "" : room.paperId, room == null ? "" : room.fromId,
                room == null ? "" : room.userSignId, text));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            started.countDown();
        }
    }

    // ------------------------------------------------------------------ for tests

    /** Resource descriptors of every connection opened so far ("/<paperId>?fromId=..&userSignId=.."). */
    public List<String> connectionLog() {
        return new ArrayList<>(connections);
    }

    /** Number of app connections open now. */
    public int openConnections() {
        return getConnections().size();
    }

    /** Every message received so far, oldest first. */
    public List<Message> messages() {
        return new ArrayList<>(messages);
    }

    /** Messages of one opCode (e.g. "100" join room, "216" submit, "219" verdict ack). */
    public List<Message> messages(String opCode) {
        List<Message> out = new ArrayList<>();
        for (Message m : messages) {
            if (opCode.equals(m.opCode())) {
                out.add(m);
            }
        }
        return out;
    }

    /** Waits until at least count messages with this opCode were received; returns the latest or null on timeout. */
    public Message awaitMessage(String opCode, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            List<Message> list = messages(opCode);
            if (list.size() >= count) {
                return list.get(list.size() - 1);
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /**
     * Sends a server message to every connection of a sign-up (all connections when userSignId is
     * null); returns the number of connections reached. The message gets a fresh uuid and opTime
     * when it has none, and showMsg "" when it has none (the app ignores messages without showMsg).
     */
    public int push(String userSignId, JsonObject message) {
        JsonObject m = message.deepCopy();
        if (!m.has("uuid")) {
            m.addProperty("uuid", UUID.randomUUID().toString());
        }
        if (!m.has("opTime")) {
            m.addProperty("opTime", System.currentTimeMillis());
        }
        if (!m.has("showMsg")) {
            m.addProperty("showMsg", "");
        }
        int n = 0;
        for (WebSocket conn : getConnections()) {
            Room room = conn.getAttachment();
            if (userSignId == null || (room != null && userSignId.equals(room.userSignId))) {
                conn.send(m.toString());
                n++;
            }
        }
        return n;
    }

    private static JsonObject message(String opCode, String showMsg) {
        JsonObject m = new JsonObject();
        m.addProperty("code", "0");
        m.addProperty("opCode", opCode);
        m.addProperty("showMsg", showMsg);
        return m;
    }

    /** Forced submit (opCode 304): the app collects its answers and calls saveUserPaper. */
    public int pushForcedSubmit(String userSignId, String showMsg) {
        return push(userSignId, message("304", showMsg == null ? "考试时间到，系统已收卷" : showMsg));
    }

    /** Proctor verdict on a photo answer: good (301) or to be retaken (302), with text and an optional audio URL. */
    public int pushPhotoVerdict(String userSignId, boolean good, String content, String audioUrl) {
        JsonObject m = message(good ? "301" : "302", content);
        m.addProperty("content", content);
        if (audioUrl != null) {
            m.addProperty("audioUrl", audioUrl);
        }
        return push(userSignId, m);
    }

    /** Remaining recordings of a video question (opCode 222). */
    public int pushRecordCount(String userSignId, int paperQuestionId, int surplusNum) {
        JsonObject m = message("222", "剩余录制次数" + surplusNum);
        m.addProperty("paperQuestionId", paperQuestionId);
        m.addProperty("surplusNum", surplusNum);
        return push(userSignId, m);
    }

    /** Camera switch in the live room: back (307) or front (308). */
    public int pushCameraSwitch(String userSignId, boolean back) {
        return push(userSignId, message(back ? "307" : "308", back ? "请切换到后置摄像头" : "请切换到前置摄像头"));
    }
}
