/*
 * Verifies that an object has landed in OSS by asking the service about it, and repeats the check
 * after a fixed delay when it fails. The first method issues asynchronous HEAD requests scheduled
 * on the main looper, and on success it compares the reported content length with an expected
 * size. The second method polls the blocking existence check on its own HandlerThread. Each method
 * keeps its attempt count inside a self-reposting Runnable and reports exactly once to the
 * caller's callback.
 */
package com.aldetia.artplatform.ui.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.aldetia.artplatform.ui.exam.WebSocketService;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.HeadObjectRequest;
import com.alibaba.sdk.android.oss.model.HeadObjectResult;

/**
 * Helpers that check an uploaded OSS object, retrying on a fixed interval through a Handler.
 */
public class OSSUtils {
    /**
     * Starts at most maxRetries + 1 HEAD requests; with maxRetries 2, failures on all three
     * attempts reach the callback's onFailure with the last attempt's exceptions. A size mismatch
     * is reported at once and is not retried. Passing expectedFileSize of 0 or below skips the
     * size comparison, so any successful HEAD counts.
     */
    public static void validateFileWithHeadObjectRetryAsync(
            OSS ossClient,
            String bucketName,
            String objectKey,
            long expectedFileSize,
            int maxRetries,
            long retryIntervalMillis,
            OSSCompletedCallback<HeadObjectRequest, HeadObjectResult> callback
    ) {
        // Both the first attempt and every retry are queued on this handler, so the Runnable
        // always runs on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());

        // The one-element holder lets the anonymous Runnable reach itself from inside the nested
        // callback, because a local variable cannot be read in its own initializer.
        final Runnable[] task = new Runnable[1];
        task[0] = new Runnable() {
            // This counter lives on the single Runnable instance, so the count carries across
            // every re-post.
            int retryCount = 0;

            @Override
            public void run() {
                HeadObjectRequest headReq = new HeadObjectRequest(bucketName, objectKey);

                ossClient.asyncHeadObject(headReq, new OSSCompletedCallback<HeadObjectRequest, HeadObjectResult>() {
                    @Override
                    public void onSuccess(HeadObjectRequest request, HeadObjectResult result) {
                        long actualSize = result.getMetadata().getContentLength();
                        // Example: an expected size of 2048 with a reported length of 2040 goes to
                        // the mismatch branch, while an expected size of 0 always succeeds.
                        if (expectedFileSize <= 0 || actualSize == expectedFileSize) {
                            callback.onSuccess(request, result);
                        } else {
                            ClientException sizeMismatch = new ClientException("Size mismatch: expected " + expectedFileSize + ", got " + actualSize);
                            callback.onFailure(request, sizeMismatch, null);
                        }
                    }

                    @Override
                    public void onFailure(HeadObjectRequest request, ClientException clientException, ServiceException serviceException) {
                        // Incremented before the comparison, so retryCount equals the number of
                        // failed attempts so far.
                        retryCount++;
                        if (retryCount <= maxRetries) {
                            System.out.println("-------------OSS 校验失败，第 " + retryCount + " 次重试...");
                            // Each retry is also reported through WebSocketService with its
                            // attempt number.
                            WebSocketService.sendMessage(WebSocketService.UPLOAD_OSS,"check Url Failure " + retryCount + " 次重试...",null,-1);
                            // Re-posts the same Runnable, which builds a fresh HeadObjectRequest
                            // on its next run.
                            handler.postDelayed(task[0], retryIntervalMillis);
                        } else {
                            // This message is only logged; the callback receives the original
                            // exceptions unchanged.
                            String errorMsg = "未知错误";
                            if (clientException != null) {
                                errorMsg = "ClientException: " + clientException.getMessage();
                            } else if (serviceException != null) {
                                errorMsg = "ServiceException: " + serviceException.getMessage();
                            }
                            System.out.println("OSS 校验失败：" + errorMsg);
                            callback.onFailure(request, clientException, serviceException);
                        }
                    }
                });
            }
        };

        handler.post(task[0]);
    }

    /**
     * Polls doesObjectExist until it returns true. Each attempt calls it synchronously inside
     * run(), on a background HandlerThread; the callback is delivered on the main looper's thread.
     */
    public static void validateFileExistWithRetry(
            OSS ossClient,
            String bucketName,
            String objectKey,
            int maxRetries,
            long retryIntervalMillis,
            FileExistCallback callback
    ) {
        // A new thread is created for each call, so concurrent checks do not share a queue; it is
        // stopped with quitSafely once a final result has been posted.
        HandlerThread worker = new HandlerThread("OSSExistCheck");
        worker.start();
        Handler handler = new Handler(worker.getLooper());
        Handler mainHandler = new Handler(Looper.getMainLooper());

        final Runnable[] retryTask = new Runnable[1];
        retryTask[0] = new Runnable() {
            int retryCount = 0;

            @Override
            public void run() {
                try {
                    // doesObjectExist blocks, which is why it runs on the worker thread and not on
                    // the main looper.
                    boolean exists = ossClient.doesObjectExist(bucketName, objectKey);
                    if (exists) {
                        mainHandler.post(() -> callback.onSuccess()); // 文件存在
                        worker.quitSafely();
                    } else {
                        // A missing object and a thrown exception both count against the same
                        // retryCount, so maxRetries caps their combined total.
                        retryCount++;
                        if (retryCount <= maxRetries) {
                            System.out.println("OSS 文件不存在，重试第 " + retryCount + " 次...");
                            handler.postDelayed(retryTask[0], retryIntervalMillis);
                        } else {
                            mainHandler.post(() -> callback.onFailure("文件不存在，重试已达最大次数。"));
                            worker.quitSafely();
                        }
                    }
                } catch (ClientException | ServiceException e) {
                    retryCount++;
                    if (retryCount <= maxRetries) {
                        System.out.println("OSS 异常：" + e.getMessage() + "，重试第 " + retryCount + " 次...");
                        handler.postDelayed(retryTask[0], retryIntervalMillis);
                    } else {
                        mainHandler.post(() -> callback.onFailure("ClientException：" + e.getMessage()));
                        worker.quitSafely();
                    }
                }
            }
        };

        // The first check runs as soon as the worker's looper picks it up, without waiting for the
        // retry interval.
        handler.post(retryTask[0]);
    }
}
