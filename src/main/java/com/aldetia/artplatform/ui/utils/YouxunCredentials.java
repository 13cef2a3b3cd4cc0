/*
 * Checks the live-exam info from a sign-up list entry and turns it into a fixed set of exam id,
 * person id, client type and key, which can only be built through from. Every rejection raises
 * IllegalArgumentException with the shared MISSING_MESSAGE, which normalizeId and the key store
 * reuse.
 */
package com.aldetia.artplatform.ui.utils;

import com.aldetia.artplatform.ui.result.MySignUpListResult;

import java.nio.charset.StandardCharsets;

/**
 * Immutable per-exam Youxun credentials.
 */
public final class YouxunCredentials {
    public static final String MISSING_MESSAGE =
            "考试授权信息缺失或无效，请返回报名列表刷新后重试";

    private final String examId;
    private final String personId;
    private final String clientType;
    private final String key;

    private YouxunCredentials(String examId, String personId, String clientType, String key) {
        this.examId = examId;
        this.personId = personId;
        this.clientType = clientType;
        this.key = key;
    }

    public static YouxunCredentials from(MySignUpListResult.Data.ExamLiveDto liveInfo) {
        if (liveInfo == null || liveInfo.getYouxunKey() == null) {
            throw new IllegalArgumentException(MISSING_MESSAGE);
        }
        String key = liveInfo.getYouxunKey();
        int byteLength = key.getBytes(StandardCharsets.UTF_8).length;
        // The length is counted in UTF-8 bytes, not characters: a 16-letter ASCII key passes, but
        // 16 characters that include a multi-byte one do not.
        boolean supportedAesLength = byteLength == 16 || byteLength == 24 || byteLength == 32;
        // A key of 16 spaces has an accepted length but is still rejected here.
        if (key.trim().isEmpty() || !supportedAesLength) {
            throw new IllegalArgumentException(MISSING_MESSAGE);
        }
        return new YouxunCredentials(
                normalizeId(liveInfo.getExamId()),
                normalizeId(liveInfo.getPersonId()),
                liveInfo.getClientType(),
                key);
    }

    /**
     * Parses and reprints the id, so "007" gives "7" and "+5" gives "5". Null, non-numeric,
     * negative or out-of-range input all end in IllegalArgumentException. The catch also covers
     * the NumberFormatException thrown just below.
     */
    static String normalizeId(String id) {
        try {
            long parsed = Long.parseLong(id);
            if (parsed < 0) {
                throw new NumberFormatException();
            }
            return Long.toString(parsed);
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException(MISSING_MESSAGE);
        }
    }

    public String getExamId() {
        return examId;
    }

    public String getPersonId() {
        return personId;
    }

    public String getClientType() {
        return clientType;
    }

    public String getKey() {
        return key;
    }
}
