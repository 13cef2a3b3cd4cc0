/*
 * Lookup tables indexed by values held in EngineConfig: encoder sizes from smallest to largest,
 * and mirror mode values.
 */
package com.aldetia.artplatform.ui.test.rtc;

import io.agora.rtc.video.VideoEncoderConfiguration;

public class Constants {
    // 分辨率档位，pref_profile_index 默认 2（360x640）
    public static final VideoEncoderConfiguration.VideoDimensions[] VIDEO_DIMENSIONS = new VideoEncoderConfiguration.VideoDimensions[]{
            new VideoEncoderConfiguration.VideoDimensions(180, 320),
            new VideoEncoderConfiguration.VideoDimensions(240, 320),
            new VideoEncoderConfiguration.VideoDimensions(360, 640),
            new VideoEncoderConfiguration.VideoDimensions(480, 640),
            new VideoEncoderConfiguration.VideoDimensions(720, 1280),
            new VideoEncoderConfiguration.VideoDimensions(1080, 1920)
    };

    // 镜像模式：0 自动（前置摄像头镜像），1 镜像，2 不镜像
    public static final int[] VIDEO_MIRROR_MODES = new int[]{0, 1, 2};
}
