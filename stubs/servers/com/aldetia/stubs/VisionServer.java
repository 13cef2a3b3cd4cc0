// Replaces the vision service (Tools.getFaceInfo().getUrl(), port 18082): face match, face/ID check,
// face detect, ID card, object detect and QR scan under /api/v1. No served package recognises faces,
// so this plain stand-in compares the pictures it is sent: the same picture (also re-encoded, scaled
// or turned by 90/180/270 degrees) matches, another picture does not. References for face/id and
// face/detect are the accounts' head photos held by the backend. QR scan decodes with zxing.
// Requests must carry Authorization = ak + ":" + hex HMAC-SHA256(body, sk), as EncryptUtils.signParams makes it.
package com.aldetia.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class VisionServer {
    /** Confidence a match needs; sent to the app as thresholds[0]. */
    public static final double THRESHOLD = 0.9;

    private final BackendState state;
    private final String ak;
    private final String sk;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<JsonObject> requests = new ArrayList<>();

    VisionServer(BackendState state, int port) throws IOException {
        this.state = state;
        JsonObject vision = BackendState.obj(state.seed, "vision");
        this.ak = BackendState.str(vision, "ak", "local-vision-ak");
        this.sk = BackendState.str(vision, "sk", "local-vision-sk");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 32);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    void start() {
        server.start();
    }

    void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The requests received (path, result code, body without the pictures), oldest first. */
    public synchronized List<JsonObject> requests() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : requests) {
            out.add(o.deepCopy());
        }
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String raw = new String(Wire.readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            JsonObject reply;
            if (auth == null || !auth.equals(ak + ":" + Wire.hmacSha256Hex(raw, sk))) {
                reply = result(401, "鉴权失败");
            } else {
                JsonObject body;
                try {
                    body = JsonParser.parseString(raw).getAsJsonObject();
                } catch (RuntimeException e) {
                    body = null;
                }
                reply = body == null ? result(400, "参数错误") : route(path, body);
                log(path, body, reply);
            }
            Backend.send(ex, path.startsWith("/api/v1/") ? 200 : 404, "application/json; charset=utf-8", reply.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Backend.send(ex, 500, "application/json; charset=utf-8", result(500, "服务器错误").toString());
        } finally {
            ex.close();
        }
    }

    private synchronized void log(String path, JsonObject body, JsonObject reply) {
        JsonObject entry = new JsonObject();
        entry.addProperty("path", path);
        entry.add("code", reply.get("code"));
        if (reply.has("confidence")) {
            entry.add("confidence", reply.get("confidence"));
        }
        if (body != null) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> e : body.entrySet()) {
                if (!Arrays.asList("img", "src", "dst").contains(e.getKey())) {
                    copy.add(e.getKey(), e.getValue());
                }
            }
            entry.add("body", copy);
        }
        requests.add(entry);
    }

    private JsonObject route(String path, JsonObject body) {
        switch (path) {
            case "/api/v1/face/match":
                return compare(image(body, "src"), image(body, "dst"));
            case "/api/v1/face/id": {
                byte[] ref = state.headImageByIdCard(BackendState.str(body, "id_number", ""));
                if (ref == null) {
                    return result(1, "证件号没有登记照片");
                }
                return compare(image(body, "img"), decode(ref));
            }
            case "/api/v1/face/detect": {
                BufferedImage img = image(body, "img");
                byte[] ref = state.headImageByPersonId(BackendState.str(body, "personId", null));
                if (ref != null) {
                    return compare(img, decode(ref));
                }
                if (img == null) {
                    return result(-1, "图片无法识别");
                }
                JsonObject r = faceResult(hasContent(img) ? 0.99 : 0.0);
                r.addProperty("face_num", hasContent(img) ? 1 : 0);
                return r;
            }
            case "/api/v1/qrcode/scan": {
                BufferedImage img = image(body, "img");
                if (img == null) {
                    return result(-1, "图片无法识别");
                }
                JsonObject r = result(0, "success");
                String text = scan(img);
                r.addProperty("data", text == null ? "" : text);
                return r;
            }
            case "/api/v1/idcard": {
                BufferedImage img = image(body, "img");
                if (img == null) {
                    return result(-1, "图片无法识别");
                }
                String text = scan(img);
                JsonObject card = null;
                try {
                    card = text == null ? null : JsonParser.parseString(text).getAsJsonObject();
                } catch (RuntimeException ignored) {
                    // not a card payload
                }
                if (card == null || !card.has("id_number")) {
                    return result(1, "未识别到证件信息");
                }
                JsonObject r = result(0, "success");
                r.add("data", card);
                return r;
            }
            case "/api/v1/objdet": {
                BufferedImage img = image(body, "img");
                if (img == null) {
                    return result(-1, "图片无法识别");
                }
                JsonObject r = result(0, "success");
                JsonObject data = new JsonObject();
                data.add("objects", new JsonArray());
                data.addProperty("width", img.getWidth());
                data.addProperty("height", img.getHeight());
                r.add("data", data);
                return r;
            }
            default:
                return result(404, "接口不存在");
        }
    }

    private static JsonObject result(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject faceResult(double confidence) {
        JsonObject r = result(0, "success");
        r.addProperty("confidence", Math.round(confidence * 10000) / 10000.0);
        JsonArray thresholds = new JsonArray();
        thresholds.add(THRESHOLD);
        r.add("thresholds", thresholds);
        r.addProperty("is_fake", false);
        return r;
    }

    private JsonObject compare(BufferedImage a, BufferedImage b) {
        if (a == null || b == null) {
            return result(-1, "图片无法识别");
        }
        return faceResult(similarity(a, b));
    }

    // ------------------------------------------------------------------ pictures

    static BufferedImage image(JsonObject body, String key) {
        String value = BackendState.str(body, key, "");
        if (value.isEmpty()) {
            return null;
        }
        int comma = value.indexOf(',');
        if (value.startsWith("data:") && comma > 0) {
            value = value.substring(comma + 1);
        }
        try {
            return decode(Base64.getMimeDecoder().decode(value));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static BufferedImage decode(byte[] bytes) {
        try {
            return bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            return null;
        }
    }

    private static final int SIDE = 32;

    /** Best correlation of the two pictures' 32x32 grey thumbnails over four quarter turns, 0..1. */
    public static double similarity(BufferedImage a, BufferedImage b) {
        double[] ta = thumb(a);
        double best = 0;
        BufferedImage turned = b;
        for (int turn = 0; turn < 4; turn++) {
            best = Math.max(best, correlation(ta, thumb(turned)));
            turned = rotate(turned);
        }
        return best;
    }

    private static double[] thumb(BufferedImage image) {
        BufferedImage small = new BufferedImage(SIDE, SIDE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(image.getScaledInstance(SIDE, SIDE, java.awt.Image.SCALE_AREA_AVERAGING), 0, 0, null);
        g.dispose();
        double[] out = new double[SIDE * SIDE];
        for (int y = 0; y < SIDE; y++) {
            for (int x = 0; x < SIDE; x++) {
                int rgb = small.getRGB(x, y);
                out[y * SIDE + x] = 0.299 * ((rgb >> 16) & 0xFF) + 0.587 * ((rgb >> 8) & 0xFF) + 0.114 * (rgb & 0xFF);
            }
        }
        return out;
    }

    private static double correlation(double[] a, double[] b) {
        double ma = 0;
        double mb = 0;
        for (int i = 0; i < a.length; i++) {
            ma += a[i];
            mb += b[i];
        }
        ma /= a.length;
        mb /= b.length;
        double cov = 0;
        double va = 0;
        double vb = 0;
        for (int i = 0; i < a.length; i++) {
            cov += (a[i] - ma) * (b[i] - mb);
            va += (a[i] - ma) * (a[i] - ma);
            vb += (b[i] - mb) * (b[i] - mb);
        }
        if (va < 1e-6 || vb < 1e-6) {
            return va < 1e-6 && vb < 1e-6 && Math.abs(ma - mb) < 8 ? 1 : 0;
        }
        return Math.max(0, cov / Math.sqrt(va * vb));
    }

    private static BufferedImage rotate(BufferedImage src) {
        BufferedImage out = new BufferedImage(src.getHeight(), src.getWidth(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < src.getHeight(); y++) {
            for (int x = 0; x < src.getWidth(); x++) {
                out.setRGB(src.getHeight() - 1 - y, x, src.getRGB(x, y));
            }
        }
        return out;
    }

    private static boolean hasContent(BufferedImage img) {
        double[] t = thumb(img);
        double m = 0;
        for (double v : t) {
            m += v;
        }
        m /= t.length;
        double var = 0;
        for (double v : t) {
            var += (v - m) * (v - m);
        }
        return Math.sqrt(var / t.length) > 4;
    }

    /** Text of the first barcode or QR code in the picture, or null. */
    public static String scan(BufferedImage image) {
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        LuminanceSource source = new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        try {
            Result r = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            return r.getText();
        } catch (NotFoundException e) {
            return null;
        }
    }
}
