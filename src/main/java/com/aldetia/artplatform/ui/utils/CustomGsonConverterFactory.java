/*
 * Retrofit converters sharing one Gson and the AES key fixed at creation. Replies are read whole,
 * turned into JSON (plain or decrypted) and parsed into the declared type. Requests are serialized
 * by Gson and sent as plain UTF-8 JSON without encryption. Any decryption or parsing failure is
 * rethrown as IOException, so Retrofit reports a failed call instead of the exception escaping the
 * converter.
 */
package com.aldetia.artplatform.ui.utils;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Gson converter for the encrypted backend: a reply body is the Base64 AES text of the JSON,
 * encrypted with the request's key. A body that already starts with '{' or '[' is read as plain
 * JSON (the server answers signature and token errors that way).
 */
public class CustomGsonConverterFactory extends Converter.Factory {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final Gson gson = new Gson();
    private final String aesKey;

    private CustomGsonConverterFactory(String aesKey) {
        this.aesKey = aesKey;
    }

    public static CustomGsonConverterFactory create(String aesKey) {
        return new CustomGsonConverterFactory(aesKey);
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        final Type target = type;
        return new Converter<ResponseBody, Object>() {
            @Override
            public Object convert(ResponseBody value) throws IOException {
                String text;
                try {
                    // The body is consumed once and closed in finally, even when reading it fails.
                    text = value.string();
                } finally {
                    value.close();
                }
                String trimmed = text.trim();
                String json;
                // An empty body is passed on as "", which Gson parses to null rather than failing.
                if (trimmed.isEmpty() || trimmed.startsWith("{") || trimmed.startsWith("[")) {
                    json = trimmed;
                } else {
                    try {
                        // aesDecrypt throws on bad Base64 or a wrong key, unlike
                        // EncryptUtils.decrypt, which would return "".
                        json = EncryptUtils.aesDecrypt(aesKey, trimmed);
                    } catch (Exception e) {
                        throw new IOException("reply could not be decrypted with the request key", e);
                    }
                }
                try {
                    return gson.fromJson(json, target);
                } catch (RuntimeException e) {
                    throw new IOException("reply is not the expected JSON", e);
                }
            }
        };
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        // The adapter is looked up once, when Retrofit builds the converter for this parameter
        // type, not on every request.
        final TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new Converter<Object, RequestBody>() {
            @Override
            @SuppressWarnings("unchecked")
            public RequestBody convert(Object value) {
                String json = ((TypeAdapter<Object>) adapter).toJson(value);
                return RequestBody.create(JSON, json);
            }
        };
    }
}
