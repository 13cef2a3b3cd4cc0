// Replaces the paper archive behind formalExamPaperUrl: builds, from a seed paper, the zip the app
// downloads, checks by MD5, unzips and decrypts. The zip holds content.json (the ExamModel JSON,
// AES with md5(PaperSecret + paperId)[0..16], Base64 text) and the paper's media files in plain
// form; ExamModel.fileList names each media file with its URL and MD5.
package com.aldetia.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class PaperArchive {
    public final String paperId;
    /** The ExamModel JSON as it sits, decrypted, in content.json. */
    public final JsonObject examModel;
    /** Media file name to bytes (also served one by one at /paper/<paperId>/<name>). */
    public final Map<String, byte[]> media;
    public final byte[] zip;
    public final String zipMd5;
    public final String contentCipherText;

    private PaperArchive(String paperId, JsonObject examModel, Map<String, byte[]> media, byte[] zip, String contentCipherText) {
        this.paperId = paperId;
        this.examModel = examModel;
        this.media = Collections.unmodifiableMap(media);
        this.zip = zip;
        this.zipMd5 = Wire.md5(zip);
        this.contentCipherText = contentCipherText;
    }

    /** Name of the archive file; the app unzips it into a folder named after the part before ".". */
    public String zipName() {
        return paperId + ".zip";
    }

    /**
     * Builds the archive of one seed paper {"paperId":..,"media":{name:{kind,...}},"exam":{ExamModel}}.
     *
     * @param backendUrl base of the backend without trailing slash, for the media URLs
     */
    public static PaperArchive build(JsonObject paper, String paperSecret, String backendUrl) {
        String paperId = paper.get("paperId").getAsString();
        Map<String, byte[]> media = new LinkedHashMap<>();
        JsonObject mediaSpec = paper.has("media") ? paper.getAsJsonObject("media") : new JsonObject();
        long n = 1;
        for (Map.Entry<String, JsonElement> e : mediaSpec.entrySet()) {
            media.put(e.getKey(), makeMedia(e.getKey(), e.getValue().getAsJsonObject(), Long.parseLong(paperId) * 100 + n++));
        }
        JsonObject exam = paper.getAsJsonObject("exam").deepCopy();
        exam.addProperty("bId", Long.parseLong(paperId));
        JsonArray fileList = new JsonArray();
        for (Map.Entry<String, byte[]> e : media.entrySet()) {
            JsonObject file = new JsonObject();
            String url = backendUrl + "/paper/" + paperId + "/" + e.getKey();
            file.addProperty("url", url);
            file.addProperty("md5", Wire.md5(e.getValue()));
            file.addProperty("bakUrl", url);
            fileList.add(file);
        }
        exam.add("fileList", fileList);
        String plain = new Gson().toJson(exam);
        String cipher = Wire.encrypt(Wire.paperKey(paperSecret, paperId), plain);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                put(zip, "content.json", cipher.getBytes(StandardCharsets.UTF_8));
                for (Map.Entry<String, byte[]> e : media.entrySet()) {
                    put(zip, e.getKey(), e.getValue());
                }
            }
            return new PaperArchive(paperId, exam, media, bytes.toByteArray(), cipher);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(1700000000000L);
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    private static byte[] makeMedia(String name, JsonObject spec, long seed) {
        String kind = spec.has("kind") ? spec.get("kind").getAsString() : "image";
        String text = spec.has("text") ? spec.get("text").getAsString() : name;
        switch (kind) {
            case "mp3":
                return Media.silentMp3(spec.has("seconds") ? spec.get("seconds").getAsDouble() : 2);
            case "text":
                return text.getBytes(StandardCharsets.UTF_8);
            default:
                int w = spec.has("width") ? spec.get("width").getAsInt() : 480;
                int h = spec.has("height") ? spec.get("height").getAsInt() : 320;
                String format = name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".jpeg") ? "jpg" : "png";
                return Media.picture(text, w, h, seed, format);
        }
    }
}
