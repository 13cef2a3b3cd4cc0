/*
 * Runs submitted jobs one at a time, in submission order, on a single daemon thread named by the
 * caller, so the thread never keeps the JVM alive on its own.
 */
package com.aldetia.artplatform.ui.utils;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * One named background thread that runs upload jobs in order. Jobs submitted after shutdown are
 * dropped.
 */
public class UploadTaskRunner {

    private final ExecutorService executor;

    public UploadTaskRunner(String threadName) {
        executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, threadName);
            thread.setDaemon(true);
            return thread;
        });
    }

    public void submit(Runnable task) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            Log.w("UploadTaskRunner", "Runner is shut down; task dropped");
        }
    }

    public void shutdown() {
        // Interrupts the running job and discards queued ones; any later submit is rejected by the
        // executor and only logged.
        executor.shutdownNow();
    }
}
