package com.aldetia.artplatform.ui.utils;

/**
 * Counts multipart upload failures per file key. From the fifth failure on, the file is uploaded
 * as one whole PUT instead; a success clears the count. The counts live in a Store so they
 * survive a restart.
 */
public class MultipartFallbackPolicy {

    public static final int MAX_MULTIPART_FAILURES = 5;

    public interface Store {
        int readFailures(String key);

        void writeFailures(String key, int failures);

        void clear(String key);
    }

    private final Store store;

    public MultipartFallbackPolicy(Store store) {
        this.store = store;
    }

    public synchronized boolean useWholeFile(String key) {
        return store.readFailures(key) >= MAX_MULTIPART_FAILURES;
    }

    /**
     * Returns the new failure count.
     */
    public synchronized int recordMultipartFailure(String key) {
        int failures = store.readFailures(key) + 1;
        store.writeFailures(key, failures);
        return failures;
    }

    public synchronized void recordSuccess(String key) {
        store.clear(key);
    }
}
