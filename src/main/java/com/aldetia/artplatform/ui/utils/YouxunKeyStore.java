/*
 * Keeps validated credentials in a static map keyed by normalized exam and person id, filled from
 * sign-up list responses and read back through forParticipant. A caller reads generation() before
 * a request and passes it to rememberResponse. Because clear bumps the counter, a response whose
 * request began before a clear is dropped. All public methods lock on the class.
 */
package com.aldetia.artplatform.ui.utils;

import com.aldetia.artplatform.ui.result.MySignUpListResult;

import java.util.HashMap;
import java.util.Map;

/** Session-scoped in-memory store; nothing is persisted to SharedPreferences/files. */
public final class YouxunKeyStore {
    /**
     * Keys look like "7:12" for exam id "007" and person id "12".
     */
    private static final Map<String, YouxunCredentials> credentials = new HashMap<>();
    /**
     * Starts at zero and only clear increases it.
     */
    private static long sessionGeneration;

    private YouxunKeyStore() {
    }

    private static String scope(String examId, String personId) {
        return YouxunCredentials.normalizeId(examId) + ":"
                + YouxunCredentials.normalizeId(personId);
    }

    /**
     * A null item wipes the whole store and advances the generation. An item without live info
     * changes nothing.
     */
    public static synchronized void remember(MySignUpListResult.Data.PaperName item) {
        if (item == null) {
            clear();
            return;
        }
        MySignUpListResult.Data.ExamLiveDto live = item.getLiveInfo();
        if (live == null) {
            return;
        }
        try {
            String scope = scope(live.getExamId(), live.getPersonId());
            // The old entry is removed before from runs. Invalid new credentials therefore delete
            // earlier valid ones for the same scope, while ids that fail to normalize leave the
            // map untouched.
            credentials.remove(scope);
            credentials.put(scope, YouxunCredentials.from(live));
        } catch (IllegalArgumentException exception) {
            // Invalid credentials are skipped.
        }
    }

    public static synchronized YouxunCredentials forExam(MySignUpListResult.Data.PaperName item) {
        // Validates the item's own live info directly and never reads the map.
        return YouxunCredentials.from(item == null ? null : item.getLiveInfo());
    }

    public static synchronized YouxunCredentials forParticipant(String examId, String personId) {
        YouxunCredentials value = credentials.get(scope(examId, personId));
        if (value == null) {
            throw new IllegalArgumentException(YouxunCredentials.MISSING_MESSAGE);
        }
        return value;
    }

    public static synchronized long generation() {
        return sessionGeneration;
    }

    /** Commits a full data.list atomically when its generation is still current. */
    public static synchronized void rememberResponse(
            MySignUpListResult result, long generationAtStart) {
        // A stale generation or a response without a list stores nothing.
        if (generationAtStart != sessionGeneration
                || result == null || result.getData() == null || result.getData().getList() == null) {
            return;
        }
        for (MySignUpListResult.Data.PaperName item : result.getData().getList()) {
            // Null entries are skipped so that they do not trigger remember's clear-all path.
            if (item != null) {
                remember(item);
            }
        }
    }

    public static synchronized void clear() {
        credentials.clear();
        sessionGeneration++;
    }
}
