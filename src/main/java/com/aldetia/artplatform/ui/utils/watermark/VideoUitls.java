/*
 * Reads a video's length in milliseconds in two tries. It reads the container's duration metadata
 * first; if that is missing, empty or unreadable, it takes the longest track duration from an
 * extractor, given in microseconds. Each reader is released before the method moves on or returns,
 * and failures are logged and give 0.
 */
package com.aldetia.artplatform.ui.utils.watermark;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Video file helpers.
 */
public class VideoUitls {

    /**
     * Duration of the video file in milliseconds, 0 when it cannot be read.
     */
    public static long getDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null && !duration.trim().isEmpty()) {
                // Text that is not a number makes parseLong throw NumberFormatException, a
                // RuntimeException, which is caught below, so the extractor is tried next.
                return Long.parseLong(duration.trim());
            }
        } catch (RuntimeException e) {
            Log.w("VideoUitls", "no metadata for " + path + ": " + e);
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            long longest = 0;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                if (format.containsKey(MediaFormat.KEY_DURATION)) {
                    longest = Math.max(longest, format.getLong(MediaFormat.KEY_DURATION));
                }
            }
            // Track durations are in microseconds, e.g. 12345678 becomes 12345 ms; a file whose
            // tracks carry no duration gives 0.
            return longest / 1000;
        } catch (IOException | RuntimeException e) {
            Log.w("VideoUitls", "cannot read " + path + ": " + e);
            return 0;
        } finally {
            extractor.release();
        }
    }
}
