/*
 * Base screen class that shares app-wide setup with its subclasses. On creation it initialises URL
 * settings, registers a connectivity receiver, records itself with ActivityCollector, and starts
 * and binds MyService; the binder is wired to this activity once connected and released in
 * onDestroy. On resume it rechecks token expiry and requests a version check unless the tracked
 * current activity is one of the exam or capture screens. On the exam-start screen it also checks
 * runtime permissions. Permission lists are chosen by SDK level, and missing grants lead to
 * non-cancelable dialogs, most of which share the rootDialog field. It also receives upload
 * callbacks from the service and keeps the font scale at its default.
 */
package com.aldetia.artplatform.ui.utils;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.AdmissionCardActivity;
import com.aldetia.artplatform.ui.exam.BeginExamActivity;
import com.aldetia.artplatform.ui.exam.FaceDetectorActivity;
import com.aldetia.artplatform.ui.exam.MissionActivity;
import com.aldetia.artplatform.ui.exam.MissionListActivity;
import com.aldetia.artplatform.ui.home.MainWebActivity;
import com.aldetia.artplatform.ui.newexam.NewExamFinishedActivity;
import com.aldetia.artplatform.ui.newexam.NewExamNoSlideSubmitActivity;
import com.aldetia.artplatform.ui.test.LiveActivity;
import com.aldetia.artplatform.ui.test.RecordActivity;
import com.aldetia.artplatform.ui.test.TestBGActivity;
import com.aldetia.artplatform.ui.usercenter.UploadListCallback;
import com.aldetia.artplatform.ui.usercenter.UserCenterWebActivity;
import com.aldetia.artplatform.ui.utils.camera.CameraActivity;

import java.io.File;

public class BaseActivity extends AppCompatActivity implements UploadListCallback {
    /**
     * Request code 32 (1 << 5) tags this class's permission request, so onRequestPermissionsResult
     * reacts only to results carrying it.
     */
    private static final int PERMISSION_REQ_CODE = 1 << 5;
    /**
     * Only getPermissions reads this array, and only on devices below SDK 29; it is the one list
     * that includes the write-storage permission.
     */
    private String[] BASE_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Chooses runtime permissions by SDK level. SDK 33 and above gets audio, camera, media images
     * and notifications; SDK 29 to 32 gets audio, camera and external read; older devices get
     * BASE_PERMISSIONS. checkPermission, checkPermissionForWeb and requestPermissions all call
     * this, so the checked and requested sets match. Example: a device on SDK 30 gets the
     * three-entry list.
     */
    private String[] getPermissions() {
        String[] ret;
        if (Build.VERSION.SDK_INT >= 33) {  // Android 13
            ret = new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.POST_NOTIFICATIONS
            };

        } else if (Build.VERSION.SDK_INT >= 29) {  // Android 10
            ret = new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
        } else {
            // This returns the field array itself, so a caller that writes into the result changes
            // what later calls return.
            ret = BASE_PERMISSIONS;
        }
        return ret;
    }



    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // URL settings are initialised again in onStart and onResume, so every return to the
        // screen refreshes them.
        URLUtils.initURLUtils(this);

            // The receiver is unregistered in onDestroy. Calling onReceive directly with a null
            // intent runs its handler once right away, before any connectivity broadcast arrives.
            receiver = new NetworkChangeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(receiver, filter);
            receiver.onReceive(this,null);


        // The activity is recorded under its runtime class; onDestroy removes it.
        ActivityCollector.addActivity(this, getClass());

        Intent appService = new Intent(this, MyService.class);
        // From Android O the service is started with startForegroundService; older levels use a
        // plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(appService);
        } else {
            startService(appService);
        }
        // The bind result is kept so that onDestroy unbinds only after a successful bind.
        // onServiceConnected also ignores the binder while this flag is false.
        myServiceBound = bindService(appService, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        URLUtils.initURLUtils(this);

    }

    protected void onResume() {
        super.onResume();
        URLUtils.initURLUtils(this);
        Tools.checkTokenExpiry(this);
        // Tools.appVersion runs on the activity that MyActivityManager reports as current, which
        // may not be this instance. It is skipped for the live, recording, background-test,
        // exam-start, admission-card, mission, mission-list, finished, submit, camera and
        // face-detector screens.
        if (MyActivityManager.getInstance().getCurrentActivity() != null &&
                !MyActivityManager.getInstance().getCurrentActivity().getClass().equals(LiveActivity.class)
                && !MyActivityManager.getInstance().getCurrentActivity().getClass().equals(TestBGActivity.class)
                && !MyActivityManager.getInstance().getCurrentActivity().getClass().equals(RecordActivity.class)
                && !MyActivityManager.getInstance().getCurrentActivity().getClass().equals(BeginExamActivity.class)
                && !MyActivityManager.getInstance().getCurrentActivity().getClass().equals(AdmissionCardActivity.class)
                && !MyActivityManager.getInstance().getCurrentActivity().getClass().equals(MissionActivity.class)
                && !MyActivityManager.getInstance().getCurrentActivity().getClass().equals(MissionListActivity.class)
                && !MyActivityManager.getInstance().getCurrentActivity().getClass().equals(NewExamFinishedActivity.class)
                && !MyActivityManager.getInstance().getCurrentActivity().getClass().equals(NewExamNoSlideSubmitActivity.class)
                && !MyActivityManager.getInstance().getCurrentActivity().getClass().equals(CameraActivity.class)
                && !MyActivityManager.getInstance().getCurrentActivity().getClass().equals(FaceDetectorActivity.class)
        ) {
            Tools.appVersion(MyActivityManager.getInstance().getCurrentActivity());
        }

        // Only the exam-start screen checks permissions on every resume; other screens must call
        // checkPermission or checkPermissionForWeb themselves.
        if (MyActivityManager.getInstance().getCurrentActivity() != null &&
                MyActivityManager.getInstance().getCurrentActivity().getClass().equals(BeginExamActivity.class)) {
            checkPermission();
        }
        if (URLUtils.ISCHEAT) {

            Settings.Secure.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        }

    }

    /**
     * Root state is static, so all instances share it. It starts at -1 (not yet checked), and
     * isRootSystem sets it to 1 or 0; nothing shown resets it.
     */
    private static int   systemRootState = -1;

    // Root 检测状态
    private static final int kSystemRootStateUnknow = -1;                         // 未判断
    private static final int kSystemRootStateEnable = 1;                        // Root
    private static final int kSystemRootStateDisable = 0;                       // 未Root

    /**
     * 判断系统是否已 Root（结果会被缓存）
     */
    public boolean isRootSystem() {
        // Once any call has finished the scan, the cached answer is returned without touching the
        // file system again.
        if (systemRootState == kSystemRootStateEnable) {
            return true;
        } else if (systemRootState == kSystemRootStateDisable) {
            return false;
        }
        File f = null;
        // Looks for a file named su in each of five directories. The first one found marks the
        // device as rooted and stops the search.
        final String kSuSearchPaths[] = {  "/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/" };
        try {
            for (int i = 0; i < kSuSearchPaths.length; i++) {
                f = new File(kSuSearchPaths[i] + "su");
                if (f != null && f.exists()) {
                    systemRootState = kSystemRootStateEnable;
                    return true;
                }
            }
        } catch (Exception e) {
        }
        // Reached when no su file exists or a file check threw; both cases are cached as not
        // rooted.
        systemRootState = kSystemRootStateDisable;
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    private boolean permissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests the same SDK-dependent list that the checks use. The user's answer arrives in
     * onRequestPermissionsResult with PERMISSION_REQ_CODE.
     */
    public void requestPermissions() {
        ActivityCompat.requestPermissions(this, getPermissions(), PERMISSION_REQ_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

            System.out.println("-----------permissions is " + permissions.length);
            for (int i = 0; i < permissions.length; i++) {
                System.out.println("-----------Permission: " + permissions[i] + " | Result: " + grantResults[i]);
            }
            // Access counts as granted only if every result is granted, and the loop stops at the
            // first denial. Example: results [0, -1, 0] stop at the second entry and show the
            // settings dialog. An empty results array leaves granted true, so no dialog appears.
            if (requestCode == PERMISSION_REQ_CODE) {
                boolean granted = true;
                for (int result : grantResults) {
                    System.out.println("-----------result is " + result);
                    granted = result == PackageManager.PERMISSION_GRANTED;
                    if (!granted)
                        break;
                }
                if (!granted) {
                    toastNeedPermissions();
                }
            }


    }

    /**
     * A denial leads straight to the dialog that sends the user to system settings.
     */
    private void toastNeedPermissions() {
        showPermissionsDialog();
    }

    /**
     * Public so that other classes can reach it. Each call to showPermissionsDialog dismisses the
     * dialog it holds before creating a new one.
     */
    public AlertDialog permissionsDialog;
    private void  showPermissionsDialog() {

        if (permissionsDialog != null) {
            permissionsDialog.dismiss();
            permissionsDialog = null;
        }

        View view = LayoutInflater.from(this).inflate(R.layout.one_btn_dialog_layout, null, false);
        // The dialog is non-cancelable, so neither back nor an outside touch closes it; only its
        // button does.
        permissionsDialog = new AlertDialog.Builder(this).setView(view).create();
        permissionsDialog.setCancelable(false);
        permissionsDialog.setCanceledOnTouchOutside(false);

        ((TextView) view.findViewById(R.id.alert_Title_text)).setText("请开启权限后使用本软件");

        ((ImageView) view.findViewById(R.id.dialog_image)).setVisibility(View.GONE);
        TextView btnOK = view.findViewById(R.id.btn_agree_high_opion);
        btnOK.setText("确定");
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                permissionsDialog.dismiss();
                // This opens the general system settings screen, not this app's detail page.
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(intent);
            }
        });

        permissionsDialog.show();

        // The width is set after show() because the dialog sizes its window when shown. The result
        // is three quarters of the screen, with integer division first: 1081 px gives 1081/4 =
        // 270, and 270*3 = 810.
        int width = getResources().getDisplayMetrics().widthPixels;
        permissionsDialog.getWindow().setLayout(width / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT);

    }

    public AlertDialog debugDialog;
    /**
     * Same one-button layout as the permissions dialog, but its button opens the developer-options
     * settings screen.
     */
    private void  showDebugDialog() {

        if (debugDialog != null) {
            debugDialog.dismiss();
            debugDialog = null;
        }

        View view = LayoutInflater.from(this).inflate(R.layout.one_btn_dialog_layout, null, false);
        debugDialog = new AlertDialog.Builder(this).setView(view).create();
        debugDialog.setCancelable(false);
        debugDialog.setCanceledOnTouchOutside(false);

        ((TextView) view.findViewById(R.id.alert_Title_text)).setText("请关闭开发者选项后使用本软件");

        ((ImageView) view.findViewById(R.id.dialog_image)).setVisibility(View.GONE);
        TextView btnOK = view.findViewById(R.id.btn_agree_high_opion);
        btnOK.setText("确定");
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                debugDialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                startActivity(intent);
            }
        });

        debugDialog.show();

        int width = getResources().getDisplayMetrics().widthPixels;
        debugDialog.getWindow().setLayout(width / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT);

    }

    /**
     * Shared by showRootDialog, showPermissionDialog, showPermissionDialogForWeb and
     * showWarningDialog. Each of them dismisses whatever the field holds before replacing it, so
     * at most one of these dialogs is on screen at a time.
     */
    public AlertDialog rootDialog;

    /**
     * Root notice with a single button that dismisses it and opens the developer-options settings.
     */
    private void  showRootDialog() {

        if (rootDialog != null) {
            rootDialog.dismiss();
            rootDialog = null;
        }

        View view = LayoutInflater.from(this).inflate(R.layout.one_btn_dialog_layout, null, false);
        rootDialog = new AlertDialog.Builder(this).setView(view).create();
        rootDialog.setCancelable(false);
        rootDialog.setCanceledOnTouchOutside(false);

        ((TextView) view.findViewById(R.id.alert_Title_text)).setText("本机已ROOT，不支持本软件，请更换手机");

        ((ImageView) view.findViewById(R.id.dialog_image)).setVisibility(View.GONE);
        TextView btnOK = view.findViewById(R.id.btn_agree_high_opion);
        btnOK.setText("确定");
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rootDialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                startActivity(intent);
            }
        });

        rootDialog.show();

        int width = getResources().getDisplayMetrics().widthPixels;
        rootDialog.getWindow().setLayout(width / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT);

    }


    /**
     * 弹出权限说明对话框
     */
    private void showPermissionDialog() {

        // Permission explanation dialog. Its cancel button opens the warning dialog, whose only
        // button returns here, so the user cycles between the two until they agree.
        if (rootDialog != null) {
            rootDialog.dismiss();
            rootDialog = null;
        }

        View view = LayoutInflater.from(this).inflate(R.layout.permisson_dialog_layout, null, false);
        rootDialog = new AlertDialog.Builder(this).setView(view).create();
        rootDialog.setCancelable(false);
        rootDialog.setCanceledOnTouchOutside(false);

        // The variable names swap the ids: btnOK holds the cancel-id view and leads to the warning
        // dialog.
        TextView btnOK = view.findViewById(R.id.btn_cancel_high_opion);

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rootDialog.dismiss();
                showWarningDialog();


            }
        });

        // Agreeing dismisses the dialog and starts push setup. It requests permissions only when
        // the tracked current activity is the exam-start, main web or user-center web screen.
        TextView btnCancel = view.findViewById(R.id.btn_agree_high_opion);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rootDialog.dismiss();
                // The click already runs on the UI thread, and runOnUiThread then executes at
                // once, so push setup finishes before the permission request below.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                            System.out.println("------------开启推送");
                        MyApplication.getInstance().initPush();
                    }
                });
                if (MyActivityManager.getInstance().getCurrentActivity() != null &&
                        (MyActivityManager.getInstance().getCurrentActivity().getClass().equals(BeginExamActivity.class)
                                || MyActivityManager.getInstance().getCurrentActivity().getClass().equals(MainWebActivity.class)
                                || MyActivityManager.getInstance().getCurrentActivity().getClass().equals(UserCenterWebActivity.class))
                ) {
                    requestPermissions();
                }
            }
        });

        rootDialog.show();

        int width = getResources().getDisplayMetrics().widthPixels;
        rootDialog.getWindow().setLayout(width / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT);

    }

    /**
     * Web variant: cancel only closes the dialog, while agree requests permissions whatever screen
     * is current and does not start push setup.
     */
    public void showPermissionDialogForWeb() {

        if (rootDialog != null) {
            rootDialog.dismiss();
            rootDialog = null;
        }

        View view = LayoutInflater.from(this).inflate(R.layout.permisson_dialog_layout, null, false);
        rootDialog = new AlertDialog.Builder(this).setView(view).create();
        rootDialog.setCancelable(false);
        rootDialog.setCanceledOnTouchOutside(false);

        TextView btnOK = view.findViewById(R.id.btn_cancel_high_opion);

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rootDialog.dismiss();


            }
        });

        TextView btnCancel = view.findViewById(R.id.btn_agree_high_opion);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rootDialog.dismiss();
                requestPermissions();
            }
        });

        rootDialog.show();

        int width = getResources().getDisplayMetrics().widthPixels;
        rootDialog.getWindow().setLayout(width / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT);

    }


    /**
     * Single-button warning shown after the explanation dialog is declined; its button reopens
     * that explanation.
     */
    private void showWarningDialog(){
        if (rootDialog != null) {
            rootDialog.dismiss();
            rootDialog = null;
        }

        View view = LayoutInflater.from(this).inflate(R.layout.warning_dialog_layout, null, false);
        rootDialog = new AlertDialog.Builder(this).setView(view).create();
        rootDialog.setCancelable(false);
        rootDialog.setCanceledOnTouchOutside(false);


        TextView btnOK = view.findViewById(R.id.btn_agree_high_opion);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rootDialog.dismiss();
                showPermissionDialog();
            }
        });

        rootDialog.show();

        int width = getResources().getDisplayMetrics().widthPixels;
        rootDialog.getWindow().setLayout(width / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT);
    }


    /**
     * Stops at the first missing permission and shows the explanation dialog. If all are granted,
     * nothing happens; the actual request is made later from the dialog's agree button.
     */
    public void checkPermission() {
        System.out.println("-----------checkPermission");
        boolean granted = true;
        for (String per : getPermissions()) {
            if (!permissionGranted(per)) {
                granted = false;
                break;
            }
        }
        if (!granted) {
            showPermissionDialog();
        }
    }

    /**
     * Runs the same scan but returns the result instead of showing a dialog; a web caller can
     * then, for example, call showPermissionDialogForWeb.
     */
    public boolean checkPermissionForWeb() {
        System.out.println("-----------checkPermission");
        boolean granted = true;
        for (String per : getPermissions()) {
            if (!permissionGranted(per)) {
                granted = false;
                System.out.println("-----------checkPermission break");
                break;
            }
            System.out.println("-----------checkPermission for");
        }
        return granted;
    }


    /**
     * The flag is set first so that a late onServiceConnected ignores the binder. The service
     * callback is then cleared before unbinding.
     */
    protected void onDestroy() {
        activityDestroyed = true;
        if (myBind != null) {
            myBind.clearCallback(this);
            myBind = null;
        }
        // The bound flag is reset before unbinding. An IllegalArgumentException from an already
        // released binding is logged rather than allowed to crash teardown.
        if (myServiceBound) {
            myServiceBound = false;
            try {
                unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                Log.w("BaseActivity", "Upload service binding already released", e);
            }
        }
        super.onDestroy();
            unregisterReceiver(receiver);
        ActivityCollector.removeActivity(this);

    }
    /**
     * Upload progress is ignored here; subclasses can override this to show it.
     */
    @Override
    public void onUploadingCallback(long totalSize, long uploadedSize, String objectKey) {

    }

    /**
     * When an upload finishes, its object key is passed to Tools.videoAdd.
     */
    @Override
    public void onUploadFinishedCallback(String objectKey) {
        System.out.println("----------------onUploadFinishedCallback is " + objectKey);
        Tools.videoAdd(objectKey);
    }

    /**
     * Set in onServiceConnected and cleared on disconnect or in onDestroy; it is null until the
     * service connects.
     */
    MyService.MyBind myBind;
    private boolean activityDestroyed;
    private boolean myServiceBound;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is taken only while the activity is alive, the bind succeeded and no
            // binder is held yet. It is given this activity as callback and its timers are
            // started; the device timer starts only when ISCHEAT is true and NEED_USB_CAMAERA is
            // false.
            if (!activityDestroyed) {
                if (myServiceBound) {
                    System.out.println("------onServiceConnected");
                    if (myBind == null) {
                        myBind = (MyService.MyBind) service;
                        myBind.init(BaseActivity.this);
                        myBind.openTimer();
                        if (URLUtils.ISCHEAT && !URLUtils.NEED_USB_CAMAERA) {
                            myBind.openDeviceTimer();
                        }
                        myBind.phoneState();
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            System.out.println("------onServiceDisconnected");
            // On disconnect the callback is cleared, the device timer and phone-state tracking are
            // stopped, and the binder is dropped so a reconnect sets it up again.
            if (myBind != null) {
                myBind.clearCallback(BaseActivity.this);
                myBind.closeDeviceTimer();
                myBind.closePhoneState();
                myBind = null;
            }
        }
    };

    NetworkChangeReceiver receiver;

    View decorView;


    // 字体--------------------------------------------------------------------------------------
    // 重写 配置修改方法, 禁止系统修改字体大小
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A non-default font scale triggers getResources, which resets the configuration before
        // the superclass handles the change.
        if (newConfig.fontScale != 1)
            getResources();
        super.onConfigurationChanged(newConfig);
    }

    //重写 获取资源方法, 禁止系统修改字体大小
    @Override
    public Resources getResources() {
        // Whenever the font scale is not 1 (for example 1.3 from a large-text setting), the
        // resources are updated with a fresh default Configuration, so layouts keep a scale of 1.
        Resources res = super.getResources();
        if (res.getConfiguration().fontScale != 1) {
            android.content.res.Configuration newConfig = new android.content.res.Configuration();
            newConfig.setToDefaults();
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }


}
