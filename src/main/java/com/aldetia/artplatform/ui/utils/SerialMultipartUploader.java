/*
 * Uploads a local file to OSS as a multipart upload, sending one part at a time on the calling
 * thread and blocking until the upload completes or fails. upload first validates the file and the
 * part size, then opens the upload. It reads the file sequentially into one buffer per part, sends
 * each part with its MD5, and finally completes the upload with the collected part tags.
 * checkCancelled runs before each network step and each part. abortAfterFailure cancels the
 * server-side upload when a failure occurs after an upload ID exists and before completion.
 */
package com.aldetia.artplatform.ui.utils;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.AbortMultipartUploadRequest;
import com.alibaba.sdk.android.oss.model.CompleteMultipartUploadRequest;
import com.alibaba.sdk.android.oss.model.CompleteMultipartUploadResult;
import com.alibaba.sdk.android.oss.model.InitiateMultipartUploadRequest;
import com.alibaba.sdk.android.oss.model.MultipartUploadRequest;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PartETag;
import com.alibaba.sdk.android.oss.model.UploadPartRequest;
import com.alibaba.sdk.android.oss.model.UploadPartResult;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class SerialMultipartUploader {
    /**
     * This 100 KiB lower limit applies only when the file needs more than one part; a file no
     * larger than partSize may use a smaller part.
     */
    private static final int MIN_PART_SIZE = 100 * 1024;

    /**
     * Caps the number of parts; larger files get a bigger part size instead of more parts.
     */
    private static final int MAX_PART_COUNT = 5000;

    private SerialMultipartUploader() {
    }

    public static CompleteMultipartUploadResult upload(
            OSS ossClient,
            MultipartUploadRequest request,
            BooleanSupplier cancellationCheck
    ) throws ClientException, ServiceException {
        checkCancelled(cancellationCheck);
        if (request.getUploadFilePath() == null) {
            throw new ClientException("Multipart upload requires a local file path");
        }

        File file = new File(request.getUploadFilePath());
        if (!file.isFile() || file.length() == 0) {
            throw new ClientException("Multipart upload file is missing or empty");
        }

        long fileSize = file.length();
        long partSize = request.getPartSize();
        // Example: a 500 KiB file with 50 KiB parts is rejected, while a 40 KiB file with 50 KiB
        // parts passes because it fits in a single part.
        if (partSize <= 0
                || partSize > Integer.MAX_VALUE
                || fileSize > partSize && partSize < MIN_PART_SIZE) {
            throw new ClientException("Invalid multipart upload part size");
        }

        // Ceiling division: 1,000,000 bytes in 300,000-byte parts gives 999,999 / 300,000 + 1 = 4
        // parts, and the last part holds 100,000 bytes.
        long partCount = (fileSize - 1) / partSize + 1;
        // Example: 1,000,000,000 bytes in 102,400-byte parts would need 9,766 parts, so the growth
        // below yields 200,704-byte parts and 4,983 parts.
        if (partCount > MAX_PART_COUNT) {
            // Grow the part size, rounded up to a multiple of 4096, so the part count fits MAX_PART_COUNT
            partSize = 4096L * (((fileSize - 1) / MAX_PART_COUNT + 1 + 4095L) / 4096L);
        }
        // Also catches a part size that grew too large for very large files, since each part is
        // read into a single byte array.
        if (partSize > Integer.MAX_VALUE) {
            throw new ClientException("Multipart upload part size exceeds the supported buffer size");
        }

        String uploadId = null;
        boolean completed = false;
        // The file is opened before the upload is initiated, so a file that cannot be opened never
        // leaves an upload to abort.
        try (RandomAccessFile sourceFile = new RandomAccessFile(file, "r")) {
            InitiateMultipartUploadRequest initiate = new InitiateMultipartUploadRequest(
                    request.getBucketName(),
                    request.getObjectKey(),
                    request.getMetadata()
            );
            checkCancelled(cancellationCheck);
            uploadId = ossClient.initMultipartUpload(initiate).getUploadId();
            // Stored on the request before validation, so the caller can see whatever ID the
            // service returned.
            request.setUploadId(uploadId);
            if (uploadId == null || uploadId.isEmpty()) {
                throw new ClientException("OSS did not return a multipart upload ID");
            }

            List<PartETag> partTags = new ArrayList<>();
            long uploaded = 0;
            while (uploaded < fileSize) {
                checkCancelled(cancellationCheck);
                // Every part is partSize bytes except possibly the last, which takes the
                // remainder.
                int actualSize = (int) Math.min(partSize, fileSize - uploaded);
                byte[] content = new byte[actualSize];
                // readFully continues from where the previous part stopped; if the file has
                // shrunk, it throws an EOFException, which the IOException branch wraps before
                // aborting.
                sourceFile.readFully(content);

                UploadPartRequest uploadPart = new UploadPartRequest(
                        request.getBucketName(),
                        request.getObjectKey(),
                        uploadId,
                        partTags.size() + 1
                );
                uploadPart.setPartContent(content);
                // Content-MD5 is the Base64 encoding of the raw MD5 digest of exactly this part's
                // bytes.
                uploadPart.setMd5Digest(Base64.getEncoder().encodeToString(
                        MessageDigest.getInstance("MD5").digest(content)
                ));
                uploadPart.setCRC64(request.getCRC64());

                UploadPartResult partResult = ossClient.uploadPart(uploadPart);
                PartETag partTag = new PartETag(uploadPart.getPartNumber(), partResult.getETag());
                // The part size and the client CRC are kept on the tag alongside the part number
                // and ETag.
                partTag.setPartSize(actualSize);
                if (partResult.getClientCRC() != null) {
                    partTag.setCRC64(partResult.getClientCRC());
                }
                partTags.add(partTag);

                uploaded += actualSize;
                if (request.getProgressCallback() != null) {
                    // Progress is reported once per finished part, with the bytes sent so far and
                    // the total size.
                    request.getProgressCallback().onProgress(request, uploaded, fileSize);
                }
            }

            checkCancelled(cancellationCheck);
            // A shrinking file fails inside the loop; this check catches a file that grew while
            // parts were being sent.
            if (sourceFile.length() != fileSize) {
                throw new IOException("Multipart upload file size changed during upload");
            }
            CompleteMultipartUploadRequest complete = new CompleteMultipartUploadRequest(
                    request.getBucketName(),
                    request.getObjectKey(),
                    uploadId,
                    partTags
            );
            complete.setCallbackParam(request.getCallbackParam());
            complete.setCallbackVars(request.getCallbackVars());
            complete.setCRC64(request.getCRC64());
            // The completion request gets a copy of the caller's metadata headers, leaving out
            // x-oss-storage-class.
            if (request.getMetadata() != null) {
                ObjectMetadata metadata = new ObjectMetadata();
                for (String key : request.getMetadata().getRawMetadata().keySet()) {
                    if (!"x-oss-storage-class".equals(key)) {
                        metadata.setHeader(key, request.getMetadata().getRawMetadata().get(key));
                    }
                }
                complete.setMetadata(metadata);
            }
            CompleteMultipartUploadResult result = ossClient.completeMultipartUpload(complete);
            // A failure while closing the file after completion must not abort the finished upload
            completed = true;
            return result;
        } catch (ClientException | ServiceException exception) {
            // Service and client errors, cancellation included, are rethrown unchanged after the
            // abort attempt.
            abortAfterFailure(ossClient, request, uploadId, exception);
            throw exception;
        } catch (IOException | NoSuchAlgorithmException | RuntimeException exception) {
            // Other failures are wrapped so that callers only need to handle the two SDK exception
            // types.
            ClientException wrapped = new ClientException(
                    "Multipart upload failed",
                    exception
            );
            if (!completed) {
                abortAfterFailure(ossClient, request, uploadId, wrapped);
            }
            throw wrapped;
        }
    }

    private static void checkCancelled(BooleanSupplier cancellationCheck) throws ClientException {
        // Reads the interrupt flag without clearing it, so the interrupt stays visible after the
        // exception; the three-argument constructor builds the exception with its cancellation
        // flag set.
        if (Thread.currentThread().isInterrupted() || cancellationCheck.getAsBoolean()) {
            throw new ClientException("Multipart upload cancelled", null, true);
        }
    }

    private static void abortAfterFailure(
            OSS ossClient,
            MultipartUploadRequest request,
            String uploadId,
            Exception failure
    ) {
        // There is nothing to abort before the service has returned an ID.
        if (uploadId == null || uploadId.isEmpty()) {
            return;
        }
        // Clears any pending interrupt so the abort request runs without it, and also counts an
        // InterruptedException anywhere in the cause chain; the finally block restores the flag in
        // either case.
        boolean interrupted = Thread.interrupted();
        Throwable cause = failure;
        while (cause != null) {
            interrupted |= cause instanceof InterruptedException;
            cause = cause.getCause();
        }
        try {
            ossClient.abortMultipartUpload(new AbortMultipartUploadRequest(
                    request.getBucketName(),
                    request.getObjectKey(),
                    uploadId
            ));
        } catch (Exception abortFailure) {
            // An abort failure is attached to the original exception, which the caller still
            // throws.
            failure.addSuppressed(abortFailure);
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
