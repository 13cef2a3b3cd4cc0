/*
 * Holds the app's shared settings in static fields: service base URLs, object storage defaults,
 * vision service values, feature switches and the H5 page addresses built from the backend URL.
 * The static initializer builds the page addresses from the loopback defaults, so they are usable
 * before any context exists. initURLUtils then sets the save directory, reads
 * assets/server.properties once, overwrites the URL and key fields it finds there and rebuilds the
 * page addresses from the new backend URL. The settingsLoaded flag makes later calls skip the file
 * and only refresh SAVEPATH.
 */
package com.aldetia.artplatform.ui.utils;

import android.content.Context;
import android.util.Log;

import androidx.annotation.DrawableRes;

import com.aldetia.artplatform.BuildConfig;
import com.aldetia.artplatform.R;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * App settings. The base URLs come from assets/server.properties (read by initURLUtils); the
 * values below are the same loopback defaults, used until the file is read.
 */
public class URLUtils {
    private static final String TAG = "URLUtils";
    private static final String SETTINGS_FILE = "server.properties";

    //应用标识
    public static String APP_NAME = "ArtPlatform";
    public static String AccessKeyId = "artplatform-android";
    public static String ENV = "local";
    public static String LIVE_ENV = "local";
    public static String orgNo = "1001";
    //试卷解密种子：md5(PaperSecret + paperId) 前16位
    public static String PaperSecret = "ArtPlatformPaperSecret";

    //服务地址
    public static String UTIL_BASE_URL = "http://127.0.0.1:18080/";
    public static String UTIL_LIVE_URL = "http://127.0.0.1:18080/";
    public static String SOCKET = "ws://127.0.0.1:18083/";

    //对象存储（STS 未返回时的默认值）
    public static String ENDPOINT = "http://127.0.0.1:18081";
    public static String BUCKET = "artplatform";
    public static String OSSURL = "http://127.0.0.1:18081/artplatform";
    public static String OSSNAME = "app/";

    //视觉服务（Tools.getFaceInfo / getYouXunFaceInfo）
    static String VISION_URL = "http://127.0.0.1:18082/";
    static String VISION_AK = "local-vision-ak";
    static String VISION_SK = "local-vision-sk";

    //本地保存目录，initURLUtils 设为 getFilesDir()
    public static String SAVEPATH;

    //H5 页面
    public static String INFO_SY;
    public static String ORDER_SY;
    public static String RESULT_SY;
    public static String REGIST_SY;
    public static String PRIVACY_POLICIES;
    public static String UPLOAD_YM;
    public static String OFFLINE_MAIN_SY;
    public static String OFFLINE_TICKET_SY;
    public static String OFFLINE_SIGNIN_SY;
    public static String OFFLINE_SIGNIN_SY1;
    public static String OFFLINE_SIGNIN_ZHANYAN_SY;
    public static String OFFLINE_SIGNIN_ZHANYAN_TUANTI_SY;
    public static String OFFLINE_TRAINING_SIGN_SY;
    public static String OFFLINE_TRAINING_ORDER_SY;
    public static String PERFORMANCE_SIGN_SY;
    public static String PERFORMANCE_RESULT_SY;
    public static String PERFORMANCE_RESULT_NY;
    public static String PERFORMANCE_RESERVATION_SY;
    public static String PERFORMANCE_RESERVATION_SIGN_SY;
    public static String PERFORMANCE_IMAGINE_SY;
    public static String PERFORMANCE_ORDER_SY;
    public static String TRAINING_SIGN_SY;
    public static String TRAINING_ORDER_SY;
    public static String TRAINING_RESULT_SY;
    public static String HECHANG_SY;
    public static String YINYUELIAOYU_ORDER_SY;

    //功能开关
    public static boolean ISCHEAT = BuildConfig.ISCHEAT;
    public static boolean NEED_LOGO = true;
    public static boolean NEED_REGIST = true;
    public static boolean NEED_PRIVACY_POLICIES = true;
    public static boolean FORGET_PASSWORD = true;
    public static boolean NEED_USB_HUB = false;
    public static boolean NEED_USB_CAMAERA = false;

    //登录页图片
    @DrawableRes
    public static int LOGO = R.drawable.logo;
    @DrawableRes
    public static int LOGIN_TOP_IMAGE = R.drawable.login_top;
    public static String LOGO_TEXT = "艺术考试平台";

    //人脸识别失败计数起点（超过2次可跳过）
    public static int FACE_DETECT_NUM = 0;
    //答题同步与服务器校时周期（毫秒）
    public static long SYNPERIOD = 30 * 1000L;

    /**
     * Set after the first read attempt, whether it succeeded or not, so a missing or broken
     * settings file is not read again on later calls.
     */
    private static boolean settingsLoaded;

    static {
        // Runs at class load so the H5 fields are never null before initURLUtils, built from the
        // default UTIL_BASE_URL.
        initH5Pages();
    }

    /**
     * Synchronized so two callers cannot both pass the settingsLoaded check and load the file
     * twice; a null context leaves every field unchanged.
     */
    public static synchronized void initURLUtils(Context context) {
        if (context == null) {
            return;
        }
        // Prefers the application context, falling back to the given one when it has none.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Assigned before the loaded check, so each call refreshes SAVEPATH even after the
        // settings have been read.
        SAVEPATH = appContext.getFilesDir().getAbsolutePath() + "/";
        if (settingsLoaded) {
            return;
        }
        Properties properties = new Properties();
        // The stream is closed by try-with-resources, and the UTF-8 reader lets non-ASCII values
        // in the file load correctly.
        try (InputStream in = appContext.getAssets().open(SETTINGS_FILE)) {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.w(TAG, "assets/" + SETTINGS_FILE + " not readable, keeping the defaults", e);
            // On failure every field keeps its default, and the page addresses built at class load
            // stay valid.
            settingsLoaded = true;
            return;
        }
        // Each key's default is the field's current value, so a key missing from the file leaves
        // that field as it was.
        UTIL_BASE_URL = withSlash(properties.getProperty("backend.url", UTIL_BASE_URL));
        UTIL_LIVE_URL = withSlash(properties.getProperty("live.url", UTIL_LIVE_URL));
        SOCKET = withSlash(properties.getProperty("socket.url", SOCKET));
        // Storage values are only trimmed and get no trailing slash, unlike the service URLs.
        ENDPOINT = properties.getProperty("oss.endpoint", ENDPOINT).trim();
        BUCKET = properties.getProperty("oss.bucket", BUCKET).trim();
        OSSURL = properties.getProperty("oss.url", OSSURL).trim();
        VISION_URL = withSlash(properties.getProperty("vision.url", VISION_URL));
        VISION_AK = properties.getProperty("vision.ak", VISION_AK).trim();
        VISION_SK = properties.getProperty("vision.sk", VISION_SK).trim();
        // Must follow the UTIL_BASE_URL assignment, because the page addresses are derived from
        // it; otherwise they would still point at the default host.
        initH5Pages();
        settingsLoaded = true;
    }

    private static String withSlash(String url) {
        url = url.trim();
        return url.endsWith("/") ? url : url + "/";
    }

    private static void initH5Pages() {
        String h5 = UTIL_BASE_URL + "h5/";
        INFO_SY = h5 + "info";
        ORDER_SY = h5 + "order";
        RESULT_SY = h5 + "result";
        REGIST_SY = h5 + "regist";
        PRIVACY_POLICIES = h5 + "privacy";
        UPLOAD_YM = h5 + "upload-ym";
        OFFLINE_MAIN_SY = h5 + "offline-main";
        OFFLINE_TICKET_SY = h5 + "offline-ticket";
        OFFLINE_SIGNIN_SY = h5 + "offline-signin";
        OFFLINE_SIGNIN_SY1 = h5 + "offline-signin-1";
        OFFLINE_SIGNIN_ZHANYAN_SY = h5 + "offline-signin-zhanyan";
        OFFLINE_SIGNIN_ZHANYAN_TUANTI_SY = h5 + "offline-signin-zhanyan-tuanti";
        OFFLINE_TRAINING_SIGN_SY = h5 + "offline-training-sign";
        OFFLINE_TRAINING_ORDER_SY = h5 + "offline-training-order";
        PERFORMANCE_SIGN_SY = h5 + "performance-sign";
        PERFORMANCE_RESULT_SY = h5 + "performance-result";
        PERFORMANCE_RESULT_NY = h5 + "performance-result-ny";
        PERFORMANCE_RESERVATION_SY = h5 + "performance-reservation";
        PERFORMANCE_RESERVATION_SIGN_SY = h5 + "performance-reservation-sign";
        PERFORMANCE_IMAGINE_SY = h5 + "performance-imagine";
        PERFORMANCE_ORDER_SY = h5 + "performance-order";
        TRAINING_SIGN_SY = h5 + "training-sign";
        TRAINING_ORDER_SY = h5 + "training-order";
        TRAINING_RESULT_SY = h5 + "training-result";
        HECHANG_SY = h5 + "hechang";
        YINYUELIAOYU_ORDER_SY = h5 + "yinyueliaoyu-order";
    }
}
