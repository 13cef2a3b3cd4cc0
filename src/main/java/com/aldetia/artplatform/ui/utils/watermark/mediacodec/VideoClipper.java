/*
 * Cuts a time range out of a video file into an mp4, on a background thread that clipVideo starts.
 * The first attempt, transcode, decodes the video track to YUV images and copies each frame in
 * range into an H.264 encoder's input image. It blends the watermark over that image and muxes the
 * encoder's output together with the audio samples, copied unchanged. Timestamps are shifted so
 * the clip starts at 0. If that throws, remux copies every audio and video sample in range without
 * re-encoding; if that fails as well, the output file is deleted. Set the fields before calling
 * clipVideo; the listener is called on the worker thread, and onFinish comes once both attempts
 * are over.
 */
package com.aldetia.artplatform.ui.utils.watermark.mediacodec;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.aldetia.artplatform.ui.utils.watermark.bean.VideoInfo;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Cuts [startUs, endUs] out of a video into a new mp4 on a worker thread. The video is decoded,
 * the watermark picture is laid over every frame, and it is encoded again as H.264; the audio is
 * copied as it is. When the device cannot re-encode, the tracks are copied without the watermark.
 * onFinish ends every clip; when even the copy failed there is no output file.
 */
public class VideoClipper {

    private static final String TAG = "VideoClipper";
    /**
     * Each codec dequeue waits up to 10 ms for a buffer.
     */
    private static final long TIMEOUT_US = 10000;

    /**
     * Both calls come from the worker thread. onProgress gives microseconds since the clip start
     * and the clip length in microseconds.
     */
    public interface OnVideoCutFinishListener {
        void onProgress(long currentProgress, long duration);

        void onFinish();
    }

    /**
     * These are read by the worker thread that clipVideo starts, so they must be set before that
     * call.
     */
    private String inputVideoPath;
    private String outputVideoPath;
    private VideoInfo.Watermark watermark;
    private OnVideoCutFinishListener listener;

    public void setInputVideoPath(String inputVideoPath) {
        this.inputVideoPath = inputVideoPath;
    }

    public void setOutputVideoPath(String outputVideoPath) {
        this.outputVideoPath = outputVideoPath;
    }

    public void setWatermark(VideoInfo.Watermark watermark) {
        this.watermark = watermark;
    }

    public void setOnVideoCutFinishListener(OnVideoCutFinishListener listener) {
        this.listener = listener;
    }

    /**
     * Checks the files and starts the clip; progress and the end come through the listener.
     */
    public void clipVideo(final long startUs, final long endUs) throws IOException {
        // These checks run on the caller's thread and throw before any thread starts, so onFinish
        // is not called for them.
        if (inputVideoPath == null || !new File(inputVideoPath).isFile()) {
            throw new IOException("No input video: " + inputVideoPath);
        }
        if (outputVideoPath == null) {
            throw new IOException("No output path");
        }
        File parent = new File(outputVideoPath).getParentFile();
        // Missing parent directories are created; a failure to create them throws before the clip
        // starts.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        // Opening the input once here makes a file the extractor cannot read throw on the caller's
        // thread; the probe is released at once.
        MediaExtractor probe = new MediaExtractor();
        try {
            probe.setDataSource(inputVideoPath);
        } finally {
            probe.release();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // An end not after the start means "to the end of the file", e.g. (2000000, 0)
                // clips from 2 s onward.
                long end = endUs > startUs ? endUs : Long.MAX_VALUE;
                boolean done = false;
                try {
                    // done is set only when transcode returns normally; any exception leads to
                    // remux.
                    transcode(startUs, end);
                    done = true;
                } catch (Exception e) {
                    Log.w(TAG, "re-encoding failed, copying the tracks instead", e);
                }
                if (!done) {
                    try {
                        // remux opens a new muxer on the same path that transcode may already have
                        // written to.
                        remux(startUs, end);
                    } catch (Exception e) {
                        Log.e(TAG, "clip failed", e);
                        // When both attempts fail, the output is deleted so no partial file
                        // remains.
                        new File(outputVideoPath).delete();
                    }
                }
                if (listener != null) {
                    listener.onFinish();
                }
            }
        }, "VideoClipper").start();
    }

    /**
     * Returns the first track whose MIME type starts with the prefix, or -1 when there is none.
     */
    private static int selectTrack(MediaExtractor extractor, String prefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Each pass of the loop does up to three things: it feeds one compressed sample to the
     * decoder, passes one decoded frame to the encoder, and drains encoder output into the muxer.
     * The encoder is made from the first decoded frame, because the decoded size is known only
     * then. Audio is written after the video loop.
     */
    private void transcode(long startUs, long endUs) throws IOException {
        MediaExtractor videoExtractor = new MediaExtractor();
        // A second extractor lets the audio be read from its own position, separate from the video
        // extractor.
        MediaExtractor audioExtractor = new MediaExtractor();
        MediaCodec decoder = null;
        MediaCodec encoder = null;
        MediaMuxer muxer = null;
        // Tells the finally block whether stop may be called, since stopping a muxer that never
        // started throws.
        boolean muxerStarted = false;
        try {
            videoExtractor.setDataSource(inputVideoPath);
            int videoTrack = selectTrack(videoExtractor, "video/");
            if (videoTrack < 0) {
                throw new IOException("No video track");
            }
            videoExtractor.selectTrack(videoTrack);
            MediaFormat inputFormat = videoExtractor.getTrackFormat(videoTrack);
            // The rotation is used both as the output's orientation hint and to place the
            // watermark on the unrotated frames.
            int rotation = inputFormat.containsKey(MediaFormat.KEY_ROTATION) ? inputFormat.getInteger(MediaFormat.KEY_ROTATION) : 0;
            long duration = inputFormat.containsKey(MediaFormat.KEY_DURATION) ? inputFormat.getLong(MediaFormat.KEY_DURATION) : 0;
            // Clip length for progress, e.g. end Long.MAX_VALUE, duration 10000000 and start
            // 2000000 give 8000000; the floor of 1 keeps it positive.
            long total = Math.max(Math.min(endUs, duration > 0 ? duration : endUs) - startUs, 1);
            // 30 fps is assumed when the track gives no frame rate.
            int frameRate = inputFormat.containsKey(MediaFormat.KEY_FRAME_RATE) ? inputFormat.getInteger(MediaFormat.KEY_FRAME_RATE) : 30;

            muxer = new MediaMuxer(outputVideoPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The frames are written unrotated; the hint tells players to turn them as the source
            // did.
            muxer.setOrientationHint(rotation);
            int audioTrack = -1;
            int muxerAudioTrack = -1;
            audioExtractor.setDataSource(inputVideoPath);
            audioTrack = selectTrack(audioExtractor, "audio/");
            if (audioTrack >= 0) {
                audioExtractor.selectTrack(audioTrack);
                // The audio track is added before the muxer starts, since tracks can only be added
                // before start; the muxer starts later, in drainEncoder.
                muxerAudioTrack = muxer.addTrack(audioExtractor.getTrackFormat(audioTrack));
            }

            String mime = inputFormat.getString(MediaFormat.KEY_MIME);
            decoder = MediaCodec.createDecoderByType(mime);
            // Flexible YUV 4:2:0 lets getOutputImage hand back separate Y, U and V planes that
            // copyFrame can read.
            inputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            decoder.configure(inputFormat, null, null, 0);
            decoder.start();
            // Decoding starts at the sync sample at or before startUs; frames decoded before
            // startUs are dropped by the range check further down.
            videoExtractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            MediaCodec.BufferInfo decodeInfo = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo encodeInfo = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean decodeDone = false;
            boolean encodeDone = false;
            int muxerVideoTrack = -1;
            int width = 0;
            int height = 0;
            WatermarkPixels marks = null;

            while (!encodeDone) {
                if (!inputDone) {
                    int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        ByteBuffer buffer = decoder.getInputBuffer(index);
                        int size = videoExtractor.readSampleData(buffer, 0);
                        long time = videoExtractor.getSampleTime();
                        // Input ends when samples run out or at the first sample past endUs, e.g.
                        // with endUs 5000000 a sample at 5033000 ends it.
                        if (size < 0 || time > endUs) {
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(index, 0, size, time, videoExtractor.getSampleFlags());
                            videoExtractor.advance();
                        }
                    }
                }

                if (!decodeDone) {
                    int index = decoder.dequeueOutputBuffer(decodeInfo, TIMEOUT_US);
                    if (index >= 0) {
                        // The first decoded buffer fixes the frame size, the encoder and the
                        // watermark pixels for the whole clip.
                        if (encoder == null) {
                            MediaFormat decoded = decoder.getOutputFormat();
                            width = decoded.getInteger(MediaFormat.KEY_WIDTH);
                            height = decoded.getInteger(MediaFormat.KEY_HEIGHT);
                            encoder = createEncoder(width, height, frameRate);
                            marks = watermarkPixels(rotation, width, height);
                        }
                        boolean eos = (decodeInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        long time = decodeInfo.presentationTimeUs;
                        // Only non-empty frames inside the range are encoded; the end-of-stream
                        // buffer may be empty.
                        if (decodeInfo.size > 0 && time >= startUs && time <= endUs) {
                            Image frame = decoder.getOutputImage(index);
                            int in = -1;
                            // Waits for an encoder input buffer while draining its output, so an
                            // encoder whose output is full can free input buffers.
                            while (in < 0) {
                                in = encoder.dequeueInputBuffer(TIMEOUT_US);
                                if (in < 0) {
                                    muxerVideoTrack = drainEncoder(encoder, encodeInfo, muxer, muxerVideoTrack);
                                }
                            }
                            Image target = encoder.getInputImage(in);
                            if (frame != null && target != null) {
                                copyFrame(frame, target, width, height);
                                if (marks != null) {
                                    marks.draw(target);
                                }
                            }
                            // A 4:2:0 frame takes width x height x 3/2 bytes, e.g. 1920 x 1080
                            // gives 3110400; the timestamp is shifted so the clip starts at 0.
                            encoder.queueInputBuffer(in, 0, width * height * 3 / 2, time - startUs, 0);
                            if (listener != null) {
                                listener.onProgress(time - startUs, total);
                            }
                        }
                        // Released without rendering, as the decoder has no output surface.
                        decoder.releaseOutputBuffer(index, false);
                        // End of decoding sends an empty end-of-stream input to the encoder. If no
                        // frame was ever decoded there is no encoder, the loop ends at once and
                        // the check after it throws, which leads to remux.
                        if (eos) {
                            decodeDone = true;
                            if (encoder != null) {
                                int in = -1;
                                while (in < 0) {
                                    in = encoder.dequeueInputBuffer(TIMEOUT_US);
                                    if (in < 0) {
                                        muxerVideoTrack = drainEncoder(encoder, encodeInfo, muxer, muxerVideoTrack);
                                    }
                                }
                                encoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            } else {
                                encodeDone = true;
                            }
                        }
                    }
                }

                if (encoder != null) {
                    muxerVideoTrack = drainEncoder(encoder, encodeInfo, muxer, muxerVideoTrack);
                    // encodeInfo holds the flags of the last buffer drainEncoder took, so its
                    // end-of-stream flag ends the loop.
                    if ((encodeInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        encodeDone = true;
                    }
                }
                // The muxer counts as started once drainEncoder has added the video track, which
                // is also when it called start.
                muxerStarted = muxerVideoTrack >= 0;
            }
            if (!muxerStarted) {
                throw new IOException("Encoder produced no video");
            }
            if (muxerAudioTrack >= 0) {
                // Audio is copied in one pass after all video samples are written.
                copySamples(audioExtractor, muxer, muxerAudioTrack, startUs, endUs);
            }
            if (listener != null) {
                // A last call with equal values marks the clip as complete.
                listener.onProgress(total, total);
            }
        } finally {
            // stop may throw if the codec is in an error state, so it is guarded and release still
            // runs.
            if (decoder != null) {
                try {
                    decoder.stop();
                } catch (RuntimeException ignored) {
                }
                decoder.release();
            }
            if (encoder != null) {
                try {
                    encoder.stop();
                } catch (RuntimeException ignored) {
                }
                encoder.release();
            }
            if (muxer != null) {
                try {
                    if (muxerStarted) {
                        muxer.stop();
                    }
                } catch (RuntimeException ignored) {
                }
                muxer.release();
            }
            videoExtractor.release();
            audioExtractor.release();
        }
    }

    /**
     * The bit rate is four bits per pixel per second with a floor of 1 Mbit/s, e.g. 1280 x 720
     * gives 3686400; a key frame is asked for every second.
     */
    private static MediaCodec createEncoder(int width, int height, int frameRate) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        format.setInteger(MediaFormat.KEY_BIT_RATE, Math.max(width * height * 4, 1000000));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
        } catch (RuntimeException e) {
            encoder.release();
            throw e;
        }
        return encoder;
    }

    /**
     * Writes what the encoder has ready; returns the muxer's video track (the muxer is started
     * once that track is known).
     */
    private static int drainEncoder(MediaCodec encoder, MediaCodec.BufferInfo info, MediaMuxer muxer, int track) {
        // With a zero timeout this takes only the output that is ready now, then returns.
        while (true) {
            int index = encoder.dequeueOutputBuffer(info, 0);
            // The format change comes before the first encoded sample; it adds the video track,
            // and with the audio track already added the muxer can start.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (track < 0) {
                    track = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                }
            } else if (index >= 0) {
                ByteBuffer data = encoder.getOutputBuffer(index);
                // Codec config data (the stream headers) travels in the output format given to
                // addTrack, so these buffers are not written as samples.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    info.size = 0;
                }
                if (info.size > 0 && track >= 0 && data != null) {
                    // Position and limit mark out just this sample for writeSampleData.
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    muxer.writeSampleData(track, data, info);
                }
                encoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return track;
                }
            } else {
                // Any other negative code, including "try again later", ends this drain.
                return track;
            }
        }
    }

    /**
     * Copies the audio samples from startUs to endUs with timestamps shifted to the clip start;
     * the 1 MiB buffer bounds the largest sample it can read.
     */
    private static void copySamples(MediaExtractor extractor, MediaMuxer muxer, int track, long startUs, long endUs) {
        extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int size = extractor.readSampleData(buffer, 0);
            long time = extractor.getSampleTime();
            // Stops at the end of the track or at the first sample past endUs.
            if (size < 0 || time > endUs) {
                break;
            }
            // Samples between the sync point and startUs are skipped, e.g. with start 2 s and a
            // sync sample at 1.98 s that sample is dropped.
            if (time >= startUs) {
                info.set(0, size, time - startUs,
                        (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                muxer.writeSampleData(track, buffer, info);
            }
            extractor.advance();
        }
    }

    /**
     * Copies every track sample in range into a new file, without re-encoding.
     */
    private void remux(long startUs, long endUs) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        boolean started = false;
        try {
            extractor.setDataSource(inputVideoPath);
            muxer = new MediaMuxer(outputVideoPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Maps each extractor track to its muxer track; tracks that are neither video nor
            // audio stay -1 and their samples are skipped.
            int[] tracks = new int[extractor.getTrackCount()];
            long duration = 0;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                tracks[i] = -1;
                if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    extractor.selectTrack(i);
                    tracks[i] = muxer.addTrack(format);
                    // The output keeps the video track's rotation as its orientation hint.
                    if (mime.startsWith("video/") && format.containsKey(MediaFormat.KEY_ROTATION)) {
                        muxer.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION));
                    }
                    if (format.containsKey(MediaFormat.KEY_DURATION)) {
                        duration = Math.max(duration, format.getLong(MediaFormat.KEY_DURATION));
                    }
                }
            }
            // Same clip length as in transcode, but from the longest selected track.
            long total = Math.max(Math.min(endUs, duration > 0 ? duration : endUs) - startUs, 1);
            // Started only after all tracks are added; started lets finally call stop only then.
            muxer.start();
            started = true;
            // Seeks every selected track to the sync sample at or before startUs, because copying
            // cannot start between key frames.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            ByteBuffer buffer = ByteBuffer.allocate(4 * 1024 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                int size = extractor.readSampleData(buffer, 0);
                long time = extractor.getSampleTime();
                if (size < 0 || time > endUs) {
                    break;
                }
                // getSampleTrackIndex gives the extractor track of the current sample, which the
                // map turns into the muxer track.
                int track = tracks[extractor.getSampleTrackIndex()];
                if (track >= 0) {
                    // Samples between the sync point and startUs are kept with their times clamped
                    // to 0, e.g. with start 2 s and a key frame at 1.5 s, samples from 1.5 s to 2
                    // s all get time 0.
                    info.set(0, size, Math.max(time - startUs, 0),
                            (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                    muxer.writeSampleData(track, buffer, info);
                    if (listener != null) {
                        // Progress is reported for every copied sample, audio included.
                        listener.onProgress(Math.max(time - startUs, 0), total);
                    }
                }
                extractor.advance();
            }
            if (listener != null) {
                listener.onProgress(total, total);
            }
        } finally {
            if (muxer != null) {
                try {
                    // A muxer that never started is only released.
                    if (started) {
                        muxer.stop();
                    }
                } catch (RuntimeException ignored) {
                }
                muxer.release();
            }
            extractor.release();
        }
    }

    /**
     * Copies the three 4:2:0 planes, Y then the half-size U and V planes, row by row while
     * honouring each image's own row and pixel strides. For example, width 1280 gives chroma rows
     * of 640 bytes. Packed rows are moved with one bulk get or put, and interleaved rows byte by
     * byte. Positions past a buffer's limit are read as 0 or skipped, because a last row can be
     * shorter than a full stride.
     */
    private static void copyFrame(Image src, Image dst, int width, int height) {
        Image.Plane[] from = src.getPlanes();
        Image.Plane[] to = dst.getPlanes();
        for (int p = 0; p < 3; p++) {
            int planeWidth = p == 0 ? width : width / 2;
            int planeHeight = p == 0 ? height : height / 2;
            ByteBuffer in = from[p].getBuffer();
            ByteBuffer out = to[p].getBuffer();
            int inRow = from[p].getRowStride();
            int inPixel = from[p].getPixelStride();
            int outRow = to[p].getRowStride();
            int outPixel = to[p].getPixelStride();
            // One row buffer per plane, reused for each of its rows.
            byte[] row = new byte[planeWidth];
            for (int y = 0; y < planeHeight; y++) {
                if (inPixel == 1) {
                    in.position(y * inRow);
                    // min with remaining keeps the bulk read inside the buffer on a short last
                    // row.
                    in.get(row, 0, Math.min(planeWidth, in.remaining()));
                } else {
                    for (int x = 0; x < planeWidth; x++) {
                        int at = y * inRow + x * inPixel;
                        row[x] = at < in.limit() ? in.get(at) : 0;
                    }
                }
                if (outPixel == 1) {
                    out.position(y * outRow);
                    out.put(row, 0, Math.min(planeWidth, out.remaining()));
                } else {
                    for (int x = 0; x < planeWidth; x++) {
                        int at = y * outRow + x * outPixel;
                        if (at < out.limit()) {
                            out.put(at, row[x]);
                        }
                    }
                }
            }
        }
    }

    /**
     * The watermark turned against the video's rotation and placed where it shows at (x, y) of
     * the displayed picture, as Y/U/V values with alpha.
     */
    private WatermarkPixels watermarkPixels(int rotation, int frameWidth, int frameHeight) {
        // With no watermark or no picture, frames are encoded unchanged.
        if (watermark == null || watermark.getBitmapWatermark() == null) {
            return null;
        }
        Bitmap bitmap = watermark.getBitmapWatermark();
        // A width or height of 0 keeps the picture's own size; any other size scales the picture
        // to it.
        int w = watermark.getWidth() > 0 ? watermark.getWidth() : bitmap.getWidth();
        int h = watermark.getHeight() > 0 ? watermark.getHeight() : bitmap.getHeight();
        if (w != bitmap.getWidth() || h != bitmap.getHeight()) {
            bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
        }
        int x = watermark.getX();
        int y = watermark.getY();
        int left;
        int top;
        // Brings the rotation into 0 to 359, e.g. -90 becomes 270.
        switch ((rotation % 360 + 360) % 360) {
            case 90:
                // E.g. a stored 1920 x 1080 frame shown turned by 90: a 200 wide mark at x 100, y
                // 50 lands at left 50, top 1080 - 100 - 200 = 780.
                left = y;
                top = frameHeight - x - w;
                break;
            case 180:
                left = frameWidth - x - w;
                top = frameHeight - y - h;
                break;
            case 270:
                left = frameWidth - y - h;
                top = x;
                break;
            default:
                left = x;
                top = y;
                break;
        }
        // The picture is turned against the video's rotation so it reads upright once the player
        // turns the frame; for 90 and 270 its width and height swap.
        if (rotation % 360 != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(-rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return new WatermarkPixels(bitmap, left, top, frameWidth, frameHeight);
    }

    /**
     * Keeps the prepared picture as ARGB ints with its top-left position in stored-frame
     * coordinates; draw blends it into one encoder input image per frame.
     */
    private static class WatermarkPixels {
        final int left;
        final int top;
        final int width;
        final int height;
        final int frameWidth;
        final int frameHeight;
        final int[] argb;

        WatermarkPixels(Bitmap bitmap, int left, int top, int frameWidth, int frameHeight) {
            this.left = left;
            this.top = top;
            this.width = bitmap.getWidth();
            this.height = bitmap.getHeight();
            this.frameWidth = frameWidth;
            this.frameHeight = frameHeight;
            // One int per pixel, row by row, with a row stride equal to the width.
            this.argb = new int[width * height];
            bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        }

        void draw(Image image) {
            Image.Plane[] planes = image.getPlanes();
            for (int j = 0; j < height; j++) {
                int fy = top + j;
                // Rows and columns outside the frame are skipped, so a mark that hangs over the
                // edge is drawn only in part.
                if (fy < 0 || fy >= frameHeight) {
                    continue;
                }
                for (int i = 0; i < width; i++) {
                    int fx = left + i;
                    if (fx < 0 || fx >= frameWidth) {
                        continue;
                    }
                    int color = argb[j * width + i];
                    // The unsigned shift gives alpha 0 to 255; fully transparent pixels leave the
                    // frame untouched.
                    int a = color >>> 24;
                    if (a == 0) {
                        continue;
                    }
                    int r = (color >> 16) & 0xff;
                    int g = (color >> 8) & 0xff;
                    int b = color & 0xff;
                    // Integer RGB-to-luma with the +16 offset, e.g. white (255, 255, 255) gives
                    // (56100 + 128 >> 8) + 16 = 235.
                    int yValue = (66 * r + 129 * g + 25 * b + 128 >> 8) + 16;
                    blend(planes[0], fx, fy, yValue, a);
                    // Chroma has one sample per 2 x 2 block, so only the pixel at the even corner
                    // sets U and V, at half coordinates; e.g. white gives U = V = 128.
                    if ((fx & 1) == 0 && (fy & 1) == 0) {
                        int u = (-38 * r - 74 * g + 112 * b + 128 >> 8) + 128;
                        int v = (112 * r - 94 * g - 18 * b + 128 >> 8) + 128;
                        blend(planes[1], fx / 2, fy / 2, u, a);
                        blend(planes[2], fx / 2, fy / 2, v, a);
                    }
                }
            }
        }

        /**
         * Mixes the new value over the old one by alpha/255, e.g. value 235 over 16 at alpha 128
         * gives (30080 + 2032) / 255 = 125; positions past the buffer's limit are skipped.
         */
        private static void blend(Image.Plane plane, int x, int y, int value, int alpha) {
            ByteBuffer buffer = plane.getBuffer();
            int at = y * plane.getRowStride() + x * plane.getPixelStride();
            if (at >= buffer.limit()) {
                return;
            }
            int old = buffer.get(at) & 0xff;
            int mixed = (value * alpha + old * (255 - alpha)) / 255;
            // Clamped to 0 to 255 before storing as a byte, since the U and V formulas can step
            // outside that range.
            buffer.put(at, (byte) Math.max(0, Math.min(255, mixed)));
        }
    }
}
