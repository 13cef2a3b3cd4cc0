/*
 * Application singleton that keeps state shared across screens for the life of the process: the
 * chosen exam, payment and camera settings, web form values, the floating view manager, the home
 * module, match layout data and the RTC engine objects. onCreate publishes the instance and sets
 * up URLUtils. It then tracks the resumed activity in MyActivityManager and starts crash
 * reporting. Next it loads persisted state, and it starts push only when the isFirstRun preference
 * is already false. Beyond that, the class is getters and setters over fields that are not saved
 * anywhere by this class.
 */
package com.aldetia.artplatform.ui;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.aldetia.artplatform.BuildConfig;
import com.aldetia.artplatform.ui.result.HomePageResult;
import com.aldetia.artplatform.ui.result.MySignUpListResult;
import com.aldetia.artplatform.ui.model.PayModel;
import com.aldetia.artplatform.ui.test.rtc.AgoraEventHandler;
import com.aldetia.artplatform.ui.test.rtc.EngineConfig;
import com.aldetia.artplatform.ui.test.rtc.stats.StatsManager;
import com.aldetia.artplatform.ui.utils.MyActivityManager;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.artplatform.ui.utils.camera.CameraWebActivity;
import com.aldetia.artplatform.ui.utils.floatingview.FloatingManage;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;
import io.agora.rtc.RtcEngine;

public class MyApplication extends Application {

    /**
     * Assigned in onCreate, so getInstance returns null before the Application object has been
     * created.
     */
    private static MyApplication instance;

    private MySignUpListResult.Data.PaperName myExam;
    private PayModel payModel;
    private String witchPay = "";
    /**
     * Starts as "1", as does cameraDefinition below, until a setter replaces it.
     */
    private String cameraType = "1";
    private String maskUrl = "";
    private String cameraDefinition = "1";
    private int page = 1;
    private CameraWebActivity.MongolianLayerType mMongolianLayerType;
    private String webIdEntityNumber = "";
    private String webPhone = "";
    private String nowWriteFileName = "";
    private Bitmap USB_USER_PHOTO_BITMAP;
    private String cloudLessonUrl = "";
    private FloatingManage floatingManage;
    /**
     * A non-null module makes isShowAuth return true and supplies the URL that MainActivity opens.
     */
    private HomePageResult.ModuleList module;
    /**
     * Starts as an empty list, so getMatchList returns a list until setMatchList is given null.
     */
    private ArrayList<Map> matchList = new ArrayList<>();
    private View matchContentView;
    private int matchTitleHeight;
    private int matchLeftId;
    private int matchRightId;
    private RtcEngine mRtcEngine;
    /**
     * These three helpers are created with the application, so their getters return objects before
     * any RTC screen runs, while mRtcEngine stays null until setmRtcEngine.
     */
    private EngineConfig mGlobalConfig = new EngineConfig();
    private AgoraEventHandler mHandler = new AgoraEventHandler();
    private StatsManager mStatsManager = new StatsManager();
    /**
     * Guards initPush so the push SDK is initialized at most once per process, whether onCreate or
     * a later caller gets there first.
     */
    private boolean pushStarted;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first so that code run by the calls below, and every activity afterwards, can
        // reach getInstance.
        instance = this;
        // Runs before URLUtils values are read for crash reporting below.
        URLUtils.initURLUtils(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Only the resume callback does anything, so MyActivityManager holds the activity
                // that most recently came to the foreground.
                MyActivityManager.getInstance().setCurrentActivity(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        // 崩溃上报发往本机配置的服务地址
        CrashReport.setServerUrl(URLUtils.UTIL_BASE_URL + "crash");
        // BuildConfig.IS_DEBUG is false, so crash reporting starts in non-debug mode.
        CrashReport.initCrashReport(getApplicationContext(), URLUtils.APP_NAME, BuildConfig.IS_DEBUG);
        // Called for its effect; the returned value is dropped.
        Tools.getPersistentObject();
        SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        // getBoolean defaults to true, so when the key was never written onCreate leaves push off
        // and only an explicit initPush call starts it.
        if (!prefs.getBoolean("isFirstRun", true)) {
            initPush();
        }
    }

    public void initPush() {
        if (pushStarted) {
            return;
        }
        // The flag is set before init, so a repeated call returns at once.
        pushStarted = true;
        JPushInterface.setDebugMode(BuildConfig.IS_DEBUG);
        JPushInterface.init(this);
    }

    public boolean isShowAuth() {
        // Only checks that a module was set, not what it contains.
        return module != null;
    }

    public MySignUpListResult.Data.PaperName getMyExam() {
        return myExam;
    }

    public void setMyExam(MySignUpListResult.Data.PaperName myExam) {
        this.myExam = myExam;
    }

    public PayModel getPayModel() {
        return payModel;
    }

    public void setPayModel(PayModel payModel) {
        this.payModel = payModel;
    }

    public String getWitchPay() {
        return witchPay;
    }

    public void setWitchPay(String witchPay) {
        this.witchPay = witchPay;
    }

    public String getCameraType() {
        return cameraType;
    }

    public void setCameraType(String cameraType) {
        this.cameraType = cameraType;
    }

    public String getMaskUrl() {
        return maskUrl;
    }

    public void setMaskUrl(String maskUrl) {
        this.maskUrl = maskUrl;
    }

    public String getCameraDefinition() {
        return cameraDefinition;
    }

    public void setCameraDefinition(String cameraDefinition) {
        this.cameraDefinition = cameraDefinition;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public CameraWebActivity.MongolianLayerType getmMongolianLayerType() {
        return mMongolianLayerType;
    }

    public void setmMongolianLayerType(CameraWebActivity.MongolianLayerType mMongolianLayerType) {
        this.mMongolianLayerType = mMongolianLayerType;
    }

    public String getWebIdEntityNumber() {
        return webIdEntityNumber;
    }

    public void setWebIdEntityNumber(String webIdEntityNumber) {
        this.webIdEntityNumber = webIdEntityNumber;
    }

    public String getWebPhone() {
        return webPhone;
    }

    public void setWebPhone(String webPhone) {
        this.webPhone = webPhone;
    }

    public String getNowWriteFileName() {
        return nowWriteFileName;
    }

    public void setNowWriteFileName(String nowWriteFileName) {
        this.nowWriteFileName = nowWriteFileName;
    }

    public Bitmap getUSB_USER_PHOTO_BITMAP() {
        return USB_USER_PHOTO_BITMAP;
    }

    /**
     * Stores the reference only; the bitmap is neither copied nor recycled here.
     */
    public void setUSB_USER_PHOTO_BITMAP(Bitmap bitmap) {
        this.USB_USER_PHOTO_BITMAP = bitmap;
    }

    public String getCloudLessonUrl() {
        return cloudLessonUrl;
    }

    public void setCloudLessonUrl(String cloudLessonUrl) {
        this.cloudLessonUrl = cloudLessonUrl;
    }

    public FloatingManage getFloatingManage() {
        return floatingManage;
    }

    public void setFloatingManage(FloatingManage floatingManage) {
        this.floatingManage = floatingManage;
    }

    public HomePageResult.ModuleList getModule() {
        return module;
    }

    public void setModule(HomePageResult.ModuleList module) {
        this.module = module;
    }

    public ArrayList<Map> getMatchList() {
        return matchList;
    }

    /**
     * Replaces the list reference itself; passing null makes getMatchList return null.
     */
    public void setMatchList(ArrayList<Map> matchList) {
        this.matchList = matchList;
    }

    public View getMatchContentView() {
        return matchContentView;
    }

    public void setMatchContentView(View matchContentView) {
        this.matchContentView = matchContentView;
    }

    public int getMatchTitleHeight() {
        return matchTitleHeight;
    }

    public void setMatchTitleHeight(int matchTitleHeight) {
        this.matchTitleHeight = matchTitleHeight;
    }

    public int getMatchLeftId() {
        return matchLeftId;
    }

    public void setMatchLeftId(int matchLeftId) {
        this.matchLeftId = matchLeftId;
    }

    public int getMatchRightId() {
        return matchRightId;
    }

    public void setMatchRightId(int matchRightId) {
        this.matchRightId = matchRightId;
    }

    public RtcEngine getmRtcEngine() {
        return mRtcEngine;
    }

    /**
     * The engine object is kept as given; it is not created or destroyed in this class.
     */
    public void setmRtcEngine(RtcEngine mRtcEngine) {
        this.mRtcEngine = mRtcEngine;
    }

    public EngineConfig getmGlobalConfig() {
        return mGlobalConfig;
    }

    public void setmGlobalConfig(EngineConfig mGlobalConfig) {
        this.mGlobalConfig = mGlobalConfig;
    }

    public AgoraEventHandler getmHandler() {
        return mHandler;
    }

    public void setmHandler(AgoraEventHandler mHandler) {
        this.mHandler = mHandler;
    }

    public StatsManager getmStatsManager() {
        return mStatsManager;
    }

    public void setmStatsManager(StatsManager mStatsManager) {
        this.mStatsManager = mStatsManager;
    }
}
