/*
 * Runs an Android service that polls every five seconds for recorded files still waiting to be
 * uploaded and sends each one to Alibaba OSS using short-lived STS credentials. Before each upload
 * it renews those credentials, and the login token they depend on, when either has expired. A
 * Timer thread finds the work and posts messages to a main-looper Handler, which queues upload
 * checks on a background worker. Multipart transfers that keep failing for the same file switch to
 * a single whole-file PUT. While one of three capture activities is alive, the Handler also shows
 * warning dialogs for incoming calls or Bluetooth and reports them over WebSocketService. Clients
 * drive the polling, call-state listening and progress callbacks through the MyBind binder, and
 * the destroyed flag stops every asynchronous path once the service is torn down.
 */
package com.aldetia.artplatform.ui.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.WebSocketService;
import com.aldetia.artplatform.ui.model.StatusModel;
import com.aldetia.artplatform.ui.model.UserModel;
import com.aldetia.artplatform.ui.result.StsInfoResult;
import com.aldetia.artplatform.ui.test.RecordActivity;
import com.aldetia.artplatform.ui.test.TestBGActivity;
import com.aldetia.artplatform.ui.usercenter.UploadListCallback;
import com.aldetia.artplatform.ui.usercenter.UploadListV2Activity;
import com.aldetia.artplatform.ui.utils.camera.CameraActivity;
import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.MultipartUploadRequest;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.baidubce.BceClientException;
import com.baidubce.BceServiceException;
import com.baidubce.auth.DefaultBceCredentials;
import com.baidubce.services.bos.BosClient;
import com.baidubce.services.bos.BosClientConfiguration;
import com.baidubce.services.bos.model.BosProgressCallback;
import com.baidubce.services.bos.model.PutSuperObjectRequest;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * State here is touched from several threads: the Timer thread, the main-looper handler, the
 * upload worker, Retrofit callbacks and OSS SDK callbacks. That is why the flags shared between
 * them are volatile or atomic and why most async paths re-check destroyed before acting.
 */
public class MyService extends Service {

    /**
     * The timer and task drive the five-second upload poll. openTimer cancels and replaces both,
     * and onDestroy releases them.
     */
    private Timer timer;
    private TimerTask task;
    /**
     * Holds the most recent row that the poll found not yet uploaded; it is overwritten on every
     * poll that finds one.
     */
    private StatusModel statusModel;
    /**
     * Set when a transfer starts and cleared when its success or failure callback finishes, or
     * when a check throws. The poll, submitUploadCheck and each upload method return early while
     * it is true, so a new transfer is not started over a running one.
     */
    private volatile boolean isUploading = false;

    /**
     * A second timer that openDeviceTimer runs every 30 seconds, independent of the upload poll.
     */
    private Timer deviceTimer;
    private TimerTask deviceTask;
    /**
     * Upload checks run on this worker rather than the main thread, because the multipart path in
     * uploadWithFallback blocks until the whole file has been sent.
     */
    private final UploadTaskRunner uploadWorker =
            new UploadTaskRunner("exam-upload-check");
    /**
     * getOSS claims this flag with compareAndSet, so only one STS request is in flight. Polls and
     * upload checks pause while it is set.
     */
    private final AtomicBoolean fetchingOss = new AtomicBoolean();
    /**
     * Same guard for the login-token request. getOSS also refuses to start while a token refresh
     * is running, because the STS request needs the new token.
     */
    private final AtomicBoolean refreshingLoginCredential = new AtomicBoolean();
    /**
     * A single OkHttp client is shared by both Retrofit builders, so onDestroy can cancel all of
     * their calls and close the connection pool in one place.
     */
    private final OkHttpClient stsHttpClient = new OkHttpClient();
    /**
     * Handles to the in-flight STS call, token call and OSS upload task. Each is kept only so
     * onDestroy can cancel it, and the two calls are nulled when they complete.
     */
    private volatile Call<StsInfoResult> stsCall;
    private volatile Call<getTokenResult> tokenRefreshCall;
    private volatile OSSAsyncTask activeUploadTask;
    /**
     * Set first in onDestroy. Callbacks that finish after teardown check it, so they do not write
     * preferences or the database, do not show UI and do not start new requests.
     */
    private volatile boolean destroyed;
    /**
     * Kept so that handler messages 4 and 6 and onDestroy can dismiss whichever warning dialog is
     * currently shown.
     */
    private AlertDialog blueToothDialog;
    private AlertDialog phoneDialog;

    /**
     * Counts multipart failures per file in the "upload_fallback" preferences and decides when to
     * switch that file to a whole-file PUT. It is built in onCreate and is null before then.
     */
    private MultipartFallbackPolicy multipartFallback;

    /**
     * Reports the result of uploadWithFallback. onSuccess receives the fallback key so the caller
     * can clear that file's failure count once it has recorded the upload. In onFailure either
     * exception may be null.
     */
    private interface FileUploadCallback {
        void onSuccess(String fileKey);

        void onFailure(ClientException clientException, ServiceException serviceException);
    }

    @Override
    public void onCreate() {
        // The store keys each count by the MD5 file key from uploadFileKey. A file that has never
        // failed reads as 0 because of the default.
        SharedPreferences uploadState =
                getSharedPreferences("upload_fallback", MODE_PRIVATE);
        multipartFallback = new MultipartFallbackPolicy(
                new MultipartFallbackPolicy.Store() {
                    @Override
                    public int readFailures(String fileKey) {
                        return uploadState.getInt(fileKey, 0);
                    }

                    @Override
                    public void writeFailures(String fileKey, int failures) {
                        // commit writes synchronously, so the new count is on disk before the next
                        // retry decides between multipart and whole-file upload. A failed write is
                        // only logged, and the in-memory flow continues.
                        if (!uploadState.edit().putInt(fileKey, failures).commit()) {
                            Log.w("MyService", "Could not persist multipart failure count");
                        }
                    }

                    @Override
                    public void clear(String fileKey) {
                        // Removing the key resets the file to zero failures. It is used after a
                        // successful upload has been recorded.
                        if (!uploadState.edit().remove(fileKey).commit()) {
                            Log.w("MyService", "Could not clear completed upload retry state");
                        }
                    }
                });

        //创建NotificationChannel
        NotificationManager notificationManager = (NotificationManager)
                MyApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel and the foreground notification exist only on API 26 and later. Both use the
        // id "1"/1, the channel has low importance, and on older versions the service keeps
        // running without a foreground notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("1", URLUtils.APP_NAME, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
            Notification notification = new Notification.Builder(getApplicationContext(), "1").build();
            startForeground(1, notification);
        }
        super.onCreate();
    }

    /**
     * Queues an upload check on the worker unless the service is destroyed, an upload is running,
     * or a credential request is in flight. Called from the main-thread handler for messages 1 and
     * 7.
     */
    private void submitUploadCheck(Runnable runnable) {
        if (destroyed || isUploading || fetchingOss.get()
                || refreshingLoginCredential.get()) {
            return;
        }
        // The guards are checked again on the worker because state can change while the job waits
        // in the queue. For example, an earlier queued check may have started a transfer, or a
        // poll may have started an STS refresh.
        uploadWorker.submit(() -> {
            if (destroyed || isUploading || fetchingOss.get()
                    || refreshingLoginCredential.get()) {
                return;
            }
            try {
                runnable.run();
            } catch (RuntimeException ex) {
                isUploading = false;
                Log.e("MyService", "Upload check failed; retry on the next poll",
                        ex);
            }
        });
    }

    /**
     * Cached client together with the endpoint it was built for. The endpoint is also part of
     * uploadFileKey.
     */
    private OSS oss;
    private String ossEndpoint;

    /**
     * Synchronized because the worker and SDK callback threads can both ask for the client. A new
     * client is built only on first use or when the stored endpoint changes. Otherwise the
     * existing client gets the fresh STS credentials, so a refreshed token takes effect without
     * rebuilding connections.
     */
    private synchronized OSS getOssClient(String endpoint,
                                          String accessKeyId,
                                          String accessKeySecret,
                                          String securityToken) {
        OSSStsTokenCredentialProvider tokenProvider =
                new OSSStsTokenCredentialProvider(
                        accessKeyId, accessKeySecret, securityToken);
        if (oss == null || !endpoint.equals(ossEndpoint)) {
            ClientConfiguration configuration =
                    new ClientConfiguration();
            // The timeouts are 60 seconds for both connecting and socket reads. The client allows
            // at most 5 concurrent requests and retries a failed request up to 3 times.
            configuration.setConnectionTimeout(60 * 1000);
            configuration.setSocketTimeout(60 * 1000);
            configuration.setMaxConcurrentRequest(5);
            configuration.setMaxErrorRetry(3);
            oss = new OSSClient(getApplicationContext(), endpoint,
                    tokenProvider, configuration);
            ossEndpoint = endpoint;
        } else {
            oss.updateCredentialProvider(tokenProvider);
        }
        return oss;
    }

    /**
     * Builds a stable identity for one attempt at one file. Environment, app name, endpoint,
     * bucket, object key, absolute path, byte length and modification time are joined with
     * newlines and hashed with MD5. If a recording grows from 5,000,000 to 6,000,000 bytes, the
     * length line changes, so the hash differs and the failure count starts again from zero for
     * the new content.
     */
    private String uploadFileKey(MultipartUploadRequest upload) {
        File file = new File(upload.getUploadFilePath());
        return EncryptUtils.md5(URLUtils.ENV + "\n" + URLUtils.APP_NAME + "\n"
                + ossEndpoint + "\n" + upload.getBucketName() + "\n"
                + upload.getObjectKey() + "\n" + file.getAbsolutePath() + "\n"
                + file.length() + "\n" + file.lastModified());
    }

    /**
     * Tries a multipart upload on the calling thread. The whole-file PUT is used instead when the
     * policy already says so for this key, or when this failure pushes the count over its limit.
     */
    private void uploadWithFallback(OSS oss, MultipartUploadRequest upload,
                                    FileUploadCallback callback) {
        String fileKey = uploadFileKey(upload);
        if (multipartFallback.useWholeFile(fileKey)) {
            uploadWholeFile(oss, upload, fileKey, callback);
            return;
        }
        try {
            // This call returns only after the upload has finished, which is why onSuccess follows
            // directly. The supplier lets it stop between parts once destroyed is set.
            SerialMultipartUploader.upload(oss, upload, () -> destroyed);
            callback.onSuccess(fileKey);
        } catch (ClientException exception) {
            // After teardown no callback is made, so nothing touches the database or sends
            // messages.
            if (destroyed) {
                return;
            }
            // A cancelled transfer is reported to the caller but not counted against the file, so
            // cancellations never push it toward the whole-file path.
            if (Boolean.TRUE.equals(exception.isCanceledException())) {
                callback.onFailure(exception, null);
                return;
            }
            multipartFailed(oss, upload, fileKey, callback, exception, null);
        } catch (ServiceException exception) {
            if (destroyed) {
                return;
            }
            multipartFailed(oss, upload, fileKey, callback, null, exception);
        }
    }

    /**
     * Records one more multipart failure for the key. If the policy now switches this file, the
     * whole-file PUT starts at once in the same round instead of waiting for the next poll.
     * Otherwise the failure goes to the caller.
     */
    private void multipartFailed(OSS oss,
                                 MultipartUploadRequest upload,
                                 String fileKey,
                                 FileUploadCallback callback,
                                 ClientException clientException,
                                 ServiceException serviceException) {
        int failures = multipartFallback.recordMultipartFailure(fileKey);
        // The log text shows the count over five, but the switch itself is decided by
        // MultipartFallbackPolicy.
        Log.w("MyService", "Multipart upload failed " + failures
                + "/5 for file " + fileKey);
        if (multipartFallback.useWholeFile(fileKey)) {
            uploadWholeFile(oss, upload, fileKey, callback);
            return;
        }
        callback.onFailure(clientException, serviceException);
    }

    /**
     * Sends the file as one asynchronous PUT. The result arrives on an SDK callback thread, and no
     * callback is made once the service is destroyed.
     */
    private void uploadWholeFile(OSS oss,
                                 MultipartUploadRequest multipartUpload,
                                 String fileKey,
                                 FileUploadCallback callback) {
        if (destroyed) {
            return;
        }
        Log.i("MyService",
                "Using whole-file PUT after 5 multipart failures for file "
                        + fileKey);
        // Uses the same bucket, object key, path and metadata as the multipart request, so the
        // object lands at the same name and keeps the public-read header.
        PutObjectRequest upload = new PutObjectRequest(
                multipartUpload.getBucketName(),
                multipartUpload.getObjectKey(),
                multipartUpload.getUploadFilePath(),
                multipartUpload.getMetadata());
        // Carries over the CRC64 setting and the server-callback parameters, so the PUT is checked
        // and reported the same way the multipart upload would have been.
        upload.setCRC64(multipartUpload.getCRC64());
        upload.setCallbackParam(multipartUpload.getCallbackParam());
        upload.setCallbackVars(multipartUpload.getCallbackVars());
        // Adapts PUT progress to the multipart request's progress callback, passing the original
        // request. The same database row or list callback then keeps updating whichever path is
        // used.
        upload.setProgressCallback((request, current, total) -> {
            if (!destroyed
                    && multipartUpload.getProgressCallback() != null) {
                multipartUpload.getProgressCallback().onProgress(
                        multipartUpload, current, total);
            }
        });
        // The task is tracked so onDestroy can cancel it.
        trackUploadTask(oss.asyncPutObject(
                upload, new OSSCompletedCallback<PutObjectRequest,
                        PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request,
                                          PutObjectResult result) {
                        if (!destroyed) {
                            callback.onSuccess(fileKey);
                        }
                    }

                    @Override
                    public void onFailure(PutObjectRequest request,
                                          ClientException clientException,
                                          ServiceException serviceException) {
                        if (!destroyed) {
                            callback.onFailure(
                                    clientException, serviceException);
                        }
                    }
                }));
    }

    /**
     * onDestroy may have read activeUploadTask before this assignment. Checking destroyed after
     * storing the task covers that gap, so a task started during teardown is still cancelled.
     */
    private void trackUploadTask(OSSAsyncTask task) {
        activeUploadTask = task;
        if (destroyed) {
            task.cancel();
        }
    }

    /**
     * Picks the client-side message first, then the service message, and falls back to a fixed
     * text when both are null.
     */
    private static String uploadError(ClientException clientException,
                                      ServiceException serviceException) {
        if (clientException != null) {
            return clientException.getMessage();
        }
        if (serviceException != null) {
            return serviceException.getMessage();
        }
        return "Unknown upload error";
    }

    /**
     * Tears down in an order that stops new work first. The destroyed flag and the timers go
     * first, then the queued handler messages, then the in-flight network calls and upload, then
     * the worker and the HTTP client. Dialogs and the call-state listener are released last.
     */
    @Override
    public void onDestroy() {
        destroyed = true;
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (deviceTimer != null) {
            deviceTimer.cancel();
            deviceTimer.purge();
            deviceTimer = null;
        }
        if (deviceTask != null) {
            deviceTask.cancel();
            deviceTask = null;
        }
        // Passing null removes every queued message and callback, so a pending message 1 or 7
        // cannot queue an upload after teardown.
        handler.removeCallbacksAndMessages(null);
        callback = null;
        // Each volatile handle is read once into a local, because its completion callback may null
        // the field concurrently.
        Call<StsInfoResult> call = stsCall;
        if (call != null) {
            call.cancel();
        }
        Call<getTokenResult> tokenCall = tokenRefreshCall;
        if (tokenCall != null) {
            tokenCall.cancel();
        }
        OSSAsyncTask task = activeUploadTask;
        if (task != null) {
            task.cancel();
        }
        // Shutting down the worker stops queued upload checks. The dispatcher and pool calls
        // cancel pending Retrofit requests and release OkHttp threads and sockets.
        uploadWorker.shutdown();
        stsHttpClient.dispatcher().cancelAll();
        stsHttpClient.dispatcher().executorService().shutdown();
        stsHttpClient.connectionPool().evictAll();
        if (blueToothDialog != null) {
            blueToothDialog.dismiss();
        }
        if (phoneDialog != null) {
            phoneDialog.dismiss();
        }
        // Stops call-state events. This is the same step as MyBind.closePhoneState.
        if (tm != null && phoneStateListener != null) {
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        super.onDestroy();
    }


    /**
     * Runs on the main thread when the poll finds no database rows and the upload list screen is
     * in front. It picks at most one local recording to upload.
     */
    private void checkUploadAllFiles() {
        // Only files directly in SAVEPATH are examined, because directories are skipped below.
        File[] files = Tools.getDirFiles(URLUtils.SAVEPATH + "/");
        ArrayList<File> fileList = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            if (!files[i].isDirectory()) {
                // A file qualifies only when its absolute path contains both "mp4" and "youyi".
                if (files[i].getAbsolutePath().contains("mp4") && files[i].getAbsolutePath().contains("youyi")) {
                    // Empty files are deleted rather than uploaded. The path is rebuilt from
                    // SAVEPATH and the last path segment.
                    if (Tools.getAutoFileOrFilesSize(files[i].getAbsolutePath()) > 0) {
                        // readAllUploadObject returns the names recorded by uploadMonitorPatchMp4
                        // after each success. A file whose name appears there is skipped.
                        if (!Tools.readAllUploadObject().contains(files[i].getName())) {
                            System.out.println("---------------innerFiles[i].getName() is " + files[i].getName());
                            fileList.add(files[i]);
                        }
                    } else {
                        Tools.deleteFile(URLUtils.SAVEPATH + "/" + files[i].getAbsolutePath().substring(files[i].getAbsolutePath().lastIndexOf("/") + 1));
                    }
                }
            }
        }

        //filter exceptFiles
        for (int i = 0; i < fileList.size(); i++) {
            System.out.println("----------------- filelist filename  is " + fileList.get(i).getName());
            System.out.println("---------------AgoraApplication.getInstance().getUserDataCenter().getNowWriteFileName() is " + MyApplication.getInstance().getNowWriteFileName());
            // The file currently being written is dropped by a case-insensitive name match. The
            // i-- keeps the loop from skipping the element that shifts into the removed slot.
            if (MyApplication.getInstance().getNowWriteFileName() != null) {
                if (fileList.get(i).getName().equalsIgnoreCase(MyApplication.getInstance().getNowWriteFileName())) {
                    fileList.remove(i);
                    i--;
                }
            }

        }

        System.out.println("------------ fileList is " + fileList.size());
        // Only the first candidate is sent with message 7. The rest wait for later polls, one per
        // round, because isUploading blocks parallel transfers.
        if (fileList.size() > 0) {
            Message textMsg = new Message();
            textMsg.what = 7;
            textMsg.obj = fileList.get(0);
            handler.sendMessage(textMsg);
        } else {
            Message textMsg = new Message();
            textMsg.what = 8;
            handler.sendMessage(textMsg);
        }

    }


    /**
     * Bound to the main looper, so dialogs are built on the UI thread even when the Timer thread
     * or telephony callbacks post the messages. Each message code selects one action: 1 and 7
     * upload, 2 scan, 3 to 6 show or hide dialogs, 8 logs.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages already in the queue when the service is torn down are ignored.
            if (destroyed) {
                return;
            }
            // A database row from the poll needs uploading. checkOSS runs on the worker rather
            // than here, because it can block for the whole transfer.
            if (msg.what == 1) {
                StatusModel statusModel = (StatusModel) msg.obj;
                if (statusModel != null) {
                    submitUploadCheck(() -> checkOSS(MyService.this, statusModel));
                }
            }else if (msg.what == 2) {
                if (MyActivityManager.getInstance().getCurrentActivity()!=null){
                    if (MyActivityManager.getInstance().getCurrentActivity().getClass().equals(UploadListV2Activity.class)){
                        checkUploadAllFiles();
                    }
                }
            } else if (msg.what == 3) {
                if (MyActivityManager.getInstance().getCurrentActivity() != null) {
                    if (ActivityCollector.isActivityExist(TestBGActivity.class)
                            || ActivityCollector.isActivityExist(RecordActivity.class) || ActivityCollector.isActivityExist(CameraActivity.class)) {
                        // The flag keeps repeated messages from stacking several dialogs or
                        // sending several reports.
                        if (!isShowBlueToothDialog) {
                            isShowBlueToothDialog = true;
                            View customLayout = LayoutInflater.from(MyActivityManager.getInstance().getCurrentActivity().getWindow().getContext()).inflate(R.layout.dialog_exam_cheating, null, false);
                            blueToothDialog = new AlertDialog.Builder(MyActivityManager.getInstance().getCurrentActivity().getWindow().getContext())
                                    .setView(customLayout).create();
                            //上报作弊行为
                            WebSocketService.sendMessage(WebSocketService.BLUETOOTH, "BLUETOOTH connect", null, -1);
                            TextView tipTextView = customLayout.findViewById(R.id.tipTextView);
                            tipTextView.setText("考试中禁止连接蓝牙设备，请断开蓝牙设备连接后继续进行考试。");
                            // Cancelling the dialog, which the back key can still do, finishes the
                            // current activity and allows the dialog to be shown again.
                            blueToothDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    MyActivityManager.getInstance().getCurrentActivity().finish();
                                    isShowBlueToothDialog = false;
                                }
                            });
                            // Touching outside cannot dismiss it, so closing it always goes
                            // through the cancel path above or through message 4.
                            blueToothDialog.setCanceledOnTouchOutside(false);
                            blueToothDialog.show();

                            DisplayMetrics dm = MyActivityManager.getInstance().getCurrentActivity().getWindow().getContext().getResources().getDisplayMetrics();
                            float density = dm.density;
                            int screenWidthDip = dm.widthPixels;

                            // The dialog width is three quarters of the screen width in pixels,
                            // with the integer division done first. For a width of 1080, 1080 / 4
                            // = 270 and 270 * 3 = 810 px.
                            blueToothDialog.getWindow().setLayout(screenWidthDip / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                    }
                }
            } else if (msg.what == 4) {
                if (blueToothDialog != null) {
                    if (isShowBlueToothDialog) {
                        blueToothDialog.dismiss();
                        isShowBlueToothDialog = false;
                    }
                }
            } else if (msg.what == 5) {
                if (MyActivityManager.getInstance().getCurrentActivity() != null) {
                    if (ActivityCollector.isActivityExist(TestBGActivity.class)
                            || ActivityCollector.isActivityExist(RecordActivity.class) || ActivityCollector.isActivityExist(CameraActivity.class)) {
                        if (!isShowPhoneDialog) {
                            isShowPhoneDialog = true;
                            View customLayout = LayoutInflater.from(MyActivityManager.getInstance().getCurrentActivity().getWindow().getContext()).inflate(R.layout.dialog_exam_cheating, null, false);
                            phoneDialog = new AlertDialog.Builder(MyActivityManager.getInstance().getCurrentActivity().getWindow().getContext())
                                    .setView(customLayout).create();
                            //上报作弊行为
                            WebSocketService.sendMessage(WebSocketService.CALL_PHONE, "CALL_PHONE ", null, -1);
                            TextView tipTextView = customLayout.findViewById(R.id.tipTextView);
                            tipTextView.setText("考试测验中禁止通话，请尽快挂断来电后继续进行考试。");
                            phoneDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    MyActivityManager.getInstance().getCurrentActivity().finish();
                                    isShowPhoneDialog = false;
                                }
                            });
                            phoneDialog.setCanceledOnTouchOutside(false);
                            phoneDialog.show();

                            DisplayMetrics dm = MyActivityManager.getInstance().getCurrentActivity().getWindow().getContext().getResources().getDisplayMetrics();
                            float density = dm.density;
                            int screenWidthDip = dm.widthPixels;

                            phoneDialog.getWindow().setLayout(screenWidthDip / 4 * 3, ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                    }
                }
            } else if (msg.what == 6) {
                if (phoneDialog != null) {
                    if (isShowPhoneDialog) {
                        phoneDialog.dismiss();
                        isShowPhoneDialog = false;
                    }
                }
            } else if (msg.what == 7) {
                File file = (File) msg.obj;
                String absolutePath = file.getAbsolutePath();
                submitUploadCheck(() -> monitorCheckOSS(MyService.this, absolutePath));
            } else if (msg.what == 8) {
                System.out.println("------------没有片段视频需要上传");
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Both flags are read and written only inside handler code and dialog cancel listeners, so
     * they stay on the main thread.
     */
    private boolean isShowBlueToothDialog = false;
    private boolean isShowPhoneDialog = false;

    /**
     * Builds the poll body that openTimer schedules on the Timer thread. Each run takes the first
     * not-yet-uploaded row and posts message 1, or posts message 2 when there is none.
     */
    public void timerTask() {
        task = new TimerTask() {
            @Override
            public void run() {
                // A poll does nothing while an upload or a credential request is running, so rows
                // are not picked again mid-transfer.
                if (destroyed || isUploading || fetchingOss.get()
                        || refreshingLoginCredential.get()) {
                    return;
                }
                // Tools.checkTokenExpiry is called on every poll, before the database query.
                Tools.checkTokenExpiry(MyService.this);
                ArrayList<StatusModel> statusModels = Tools.selectNotUpload(MyService.this);
                System.out.println("---------------selectNotUpload list is " + statusModels.size());
                if (statusModels.size() > 0) {
                    statusModel = statusModels.get(0);
                    // The HEART messages tell the socket peer whether this poll found work, and on
                    // each poll exactly one of the two is sent.
                    WebSocketService.sendMessage(WebSocketService.HEART, "MyService NEED_UPLOAD " + statusModel.toString(), null, -1);
                    System.out.println("+++++statusModel+++++ is " + statusModel);
                    Message message = new Message();
                    message.what = 1;
                    message.obj = statusModel;
                    handler.sendMessage(message);
                } else {
                    WebSocketService.sendMessage(WebSocketService.HEART, "MyService UNNEED_UPLOAD", null, -1);
                    Message message = new Message();
                    message.what = 2;
                    handler.sendMessage(message);
                }
            }
        };
    }


    public void initDeviceTask() {
        deviceTask = new TimerTask() {
            @Override
            public void run() {
            }
        };
    }

    /**
     * Decides what to do for one row on the worker thread. It either renews credentials or starts
     * the upload of the first start time that has no URL yet, or it marks the row. Nothing happens
     * when no user is logged in.
     */
    public void checkOSS(Context context, StatusModel statusModel) {
        if (!Tools.getLoginUser(context).getId().isEmpty()) {
            SharedPreferences mPerPreferences = context.getSharedPreferences("userData", Activity.MODE_PRIVATE);
            String accessKeyId = mPerPreferences.getString("accessKeyId", "");
            String accessKeySecret = mPerPreferences.getString("accessKeySecret", "");
            String expiration = mPerPreferences.getString("expiration", "");
            String requestId = mPerPreferences.getString("requestId", "");
            String securityToken = mPerPreferences.getString("securityToken", "");

            System.out.println("expiration is " + expiration);
            System.out.println("dateToString is " + DateTools.dateToString(expiration));

            long currentTime = Long.parseLong("" + System.currentTimeMillis());
            // The stored expiration is converted with DateTools and compared with epoch
            // milliseconds. Once it has passed, only a credential request is made, and the upload
            // waits for the next poll.
            if (currentTime > DateTools.dateToString(expiration)) {
                getOSS(context);
            } else {
                String splitStartTime[] = statusModel.getStartTime().trim().split(",");
                splitStartTime = Tools.trimArray(splitStartTime);
                System.out.println("------splitStartTime is " + splitStartTime.length);
                if (splitStartTime.length > 0) {
                    if (statusModel.getAnswers() != null) {
                        if (!statusModel.getAnswers().trim().equalsIgnoreCase("")) {
                            // Each start time is tested with a substring match against the whole
                            // answers string. If the loop ends without starting an upload, every
                            // file is already there, and the row's status becomes "1" with its
                            // answers kept.
                            for (int i = 0; i < splitStartTime.length; i++) {
                                if (!statusModel.getAnswers().contains(splitStartTime[i])) {
                                    uploadJpgAndMp3AndMp4File(context, accessKeyId, accessKeySecret, securityToken, splitStartTime[i], statusModel);
                                    return;
                                }
                            }
                            //全部已上传，更新status为1
                            Tools.updateStatusWithExamIdAndTestId(this, statusModel.getExamId(), statusModel.getGroupId(), statusModel.getbId(), statusModel.getQuestionId(), statusModel.getUserSignId(), "" + 1, statusModel.getAnswers());
                        } else {
                            // With empty answers nothing has been uploaded yet, so the first start
                            // time goes first.
                            if(splitStartTime.length>0){
                                uploadJpgAndMp3AndMp4File(context, accessKeyId, accessKeySecret, securityToken, splitStartTime[0], statusModel);
                                return;
                            }

                        }
                    } else {
                        if (splitStartTime.length > 0) {
                            uploadJpgAndMp3AndMp4File(context, accessKeyId, accessKeySecret, securityToken, splitStartTime[0], statusModel);
                        }
                    }
                } else {
                    // A row with no usable start times gets an empty status and empty answers.
                    Tools.updateStatusWithExamIdAndTestId(this, statusModel.getExamId(), statusModel.getGroupId(), statusModel.getbId(), statusModel.getQuestionId(), statusModel.getUserSignId(), "" + "", "" + "");
                }
            }
        }
    }

    private String uploadUrl;

    /**
     * Follows the same credential check as checkOSS for a loose recording identified by path.
     * Expired credentials trigger getOSS and postpone the upload to a later poll.
     */
    public void monitorCheckOSS(Context context, String absolutePath) {
        if (!Tools.getLoginUser(context).getId().isEmpty()) {
            SharedPreferences mPerPreferences = context.getSharedPreferences("userData", Activity.MODE_PRIVATE);
            String accessKeyId = mPerPreferences.getString("accessKeyId", "");
            String accessKeySecret = mPerPreferences.getString("accessKeySecret", "");
            String expiration = mPerPreferences.getString("expiration", "");
            String requestId = mPerPreferences.getString("requestId", "");
            String securityToken = mPerPreferences.getString("securityToken", "");

            System.out.println("expiration is " + expiration);
            System.out.println("dateToString is " + DateTools.dateToString(expiration));

            long currentTime = Long.parseLong("" + System.currentTimeMillis());
            if (currentTime > DateTools.dateToString(expiration)) {
                System.out.println("-------------------------111111111111");
                getOSS(context);
            } else {
                uploadMonitorPatchMp4(MyService.this, absolutePath);
            }
        }
    }

    /**
     * Uploads one recorded file for a row and writes the result back to the database. isUploading
     * is set here and is cleared in the success or failure callback, or by submitUploadCheck if
     * something throws first.
     */
    public void uploadJpgAndMp3AndMp4File(Context context, String accessKeyId, String accessKeySecret, String securityToken, String startTime, StatusModel statusModel) {
        if (destroyed || isUploading) {
            return;
        }
        isUploading = true;
        SharedPreferences mPerPreferences = context.getSharedPreferences("userData", Activity.MODE_PRIVATE);
        // Bucket, endpoint and base URL come from the last STS response and fall back to URLUtils
        // values until one has been stored.
        String bucket = mPerPreferences.getString("bucket", URLUtils.BUCKET);
        String endpoint = mPerPreferences.getString("endpoint", URLUtils.ENDPOINT);
        String url = mPerPreferences.getString("url", URLUtils.OSSURL);

        final OSS oss = getOssClient(endpoint, accessKeyId, accessKeySecret, securityToken);

        // The object key is OSSNAME + examId + "/" + userSignId + "/" + startTime. The public URL
        // is the stored base URL, a slash and that key.
        final String objectName = URLUtils.OSSNAME + statusModel.getExamId() + "/" + statusModel.getUserSignId() + "/" + startTime;

        String uploadUrl = url + "/" + objectName;

        // The local file lives under SAVEPATH, in the row's directory, and is named by its start
        // time.
        String localFile = URLUtils.SAVEPATH + "/" + statusModel.getDir() + "/" + startTime;

        // 创建上传请求
        // 文件元信息的设置是可选的
        ObjectMetadata metadata = new ObjectMetadata();
        // The header asks OSS to make the object public-read. This metadata is also reused by the
        // whole-file fallback.
        metadata.setHeader("x-oss-object-acl", "public-read");

        MultipartUploadRequest put = new MultipartUploadRequest<>(bucket, objectName, localFile, metadata);
        // The part size is 1 MiB, so a 10.5 MiB recording is sent as 11 parts.
        put.setPartSize(1 * 1024 * 1024L);

        put.setProgressCallback(new OSSProgressCallback<MultipartUploadRequest>() {
            @Override
            public void onProgress(MultipartUploadRequest request, long currentSize, long totalSize) {
                // Progress is written into the row only while the service is alive and the total
                // is known.
                if (!destroyed && totalSize > 0) {
                    Tools.updateSizeWithExamIdAndTestId(MyService.this, statusModel.getExamId(), statusModel.getGroupId(), statusModel.getbId(), statusModel.getQuestionId(), statusModel.getUserSignId(), "" + currentSize, "" + totalSize);
                }
            }
        });

        uploadWithFallback(oss, put, new FileUploadCallback() {
            @Override
            public void onSuccess(String fileKey) {
                // The finally block clears isUploading on every exit, including the early return
                // after teardown and a database error.
                try {
                    if (destroyed) {
                        return;
                    }
                    // The new URL is appended to the row's answers and its status is set to "0".
                    // With answers "u/a.mp4" and URL "u/b.mp4", the stored value becomes
                    // "u/a.mp4,u/b.mp4".
                    if (statusModel.getAnswers() != null) {
                        if (statusModel.getAnswers().trim().equalsIgnoreCase("")) {
                            Tools.updateStatusWithExamIdAndTestId(MyService.this, statusModel.getExamId(), statusModel.getGroupId(), statusModel.getbId(), statusModel.getQuestionId(), statusModel.getUserSignId(), "" + 0, uploadUrl);
                        } else {
                            Tools.updateStatusWithExamIdAndTestId(MyService.this, statusModel.getExamId(), statusModel.getGroupId(), statusModel.getbId(), statusModel.getQuestionId(), statusModel.getUserSignId(), "" + 0, statusModel.getAnswers() + "," + uploadUrl);
                        }
                    } else {
                        Tools.updateStatusWithExamIdAndTestId(MyService.this, statusModel.getExamId(), statusModel.getGroupId(), statusModel.getbId(), statusModel.getQuestionId(), statusModel.getUserSignId(), "" + 0, uploadUrl);
                    }
                    // Rereads the row and rebuilds answers, keeping each URL once for every start
                    // time it contains. Answers "u/a.mp4,u/b.mp4" with start times "a.mp4,b.mp4"
                    // give "u/a.mp4,u/b.mp4,", with a trailing comma.
                    ArrayList<StatusModel> statusModelList = Tools.selectWithExamIdQusetionId(MyService.this, statusModel.getExamId(), statusModel.getUserSignId(), statusModel.getQuestionId());
                    if (statusModelList.size() > 0) {
                        StatusModel status = statusModelList.get(0);
                        String splitAnswer[] = status.getAnswers().split(",");
                        splitAnswer = Tools.trimArray(splitAnswer);
                        String splitStartTime[] = status.getStartTime().split(",");
                        splitStartTime = Tools.trimArray(splitStartTime);
                        String getAnswers = "";
                        for (int i = 0; i < splitAnswer.length; i++) {
                            for (int j = 0; j < splitStartTime.length; j++) {
                                if (splitAnswer[i].contains(splitStartTime[j])) {
                                    getAnswers += splitAnswer[i] + ",";
                                }
                            }
                        }
                        Tools.updateStatusWithExamIdAndTestId(MyService.this, statusModel.getExamId(), statusModel.getGroupId(), statusModel.getbId(), statusModel.getQuestionId(), statusModel.getUserSignId(), "" + 0, getAnswers);
                    }
                    // The failure count is cleared only after the database updates succeed. If
                    // they throw, the count stays, and the retry on the next poll uses the same
                    // file key.
                    multipartFallback.recordSuccess(fileKey);
                    WebSocketService.sendMessage(WebSocketService.UPLOAD_OSS_SUCCESS, "MyService UPLOAD_OSS_SUCCESS " + uploadUrl, null, -1);
                } catch (RuntimeException exception) {
                    Log.e("MyService", "Failed to record uploaded file; retry on next poll", exception);
                } finally {
                    isUploading = false;
                }
            }

            @Override
            public void onFailure(ClientException clientException,
                                  ServiceException serviceException) {
                try {
                    if (destroyed) {
                        return;
                    }
                    // Failures are reported over WebSocketService only. The row is untouched, so
                    // the next poll picks it again.
                    String logInfo = uploadError(clientException, serviceException);
                    WebSocketService.sendMessage(WebSocketService.UPLOAD_OSS_ERROR,
                            "MyService UPLOAD_OSS_ERROR " + logInfo, null, -1);
                } finally {
                    isUploading = false;
                }
            }
        });
    }

    /**
     * Uploads the same row's file through a BOS client instead of OSS. Unlike the OSS path,
     * isUploading is cleared only when progress reaches the total or when a BCE exception is
     * caught.
     */
    public void uploadJpgAndMp3AndMp4FileByBaidu(Context context, String accessKeyId, String accessKeySecret, String securityToken, String startTime, StatusModel statusModel) {
        if (isUploading) {
            WebSocketService.sendMessage(WebSocketService.HEART, "MyService uploading...", null, -1);
            return;
        }
        isUploading = true;
        try {
            // 初始化一个BosClient
            BosClientConfiguration config = new BosClientConfiguration();
            // The credentials, endpoint, bucket and key are fixed strings in this method, not
            // values from the stored STS response.
            config.setCredentials(new DefaultBceCredentials("AccessKeyID", "SecretAccessKey"));

            config.setEndpoint("EndPoint");
            BosClient client = new BosClient(config);

            String key = "test";
            File file = new File(URLUtils.SAVEPATH + "/" + statusModel.getDir() + "/" + startTime);

            // The last two arguments are 1 MiB and 4. The traffic limit of 100 * 1024 * 8 is
            // 819,200 bits per second, which is 100 KiB/s.
            PutSuperObjectRequest putSuperObjectRequest = new PutSuperObjectRequest("BucketName", key, file, 1 * 1024 * 1024, 4);
            // 可选。流量控制。每秒最大可用流量100KB/s。
            putSuperObjectRequest.setTrafficLimitBitPS(100 * 1024 * 8L);

            class ProgressCallback extends BosProgressCallback<PutSuperObjectRequest> {
                @Override
                public void onProgress(long progressInBytes, long totalBytes, PutSuperObjectRequest request) {
                    System.out.println(progressInBytes + "  " + totalBytes + "  ");
                    System.out.println("[testMultipartUpload] - " + progressInBytes + " " + totalBytes);
                    Tools.updateSizeWithExamIdAndTestId(MyService.this, statusModel.getExamId(), statusModel.getGroupId(), statusModel.getbId(), statusModel.getQuestionId(), statusModel.getUserSignId(), "" + progressInBytes, "" + totalBytes);

                    // Completion is detected inside the progress callback once the bytes sent
                    // reach the total. The same answers append and rebuild as the OSS path then
                    // run there.
                    if (progressInBytes >= totalBytes) {
                        if (statusModel.getAnswers() != null) {
                            if (statusModel.getAnswers().equalsIgnoreCase("")) {
                                Tools.updateStatusWithExamIdAndTestId(MyService.this, statusModel.getExamId(), statusModel.getGroupId(), statusModel.getbId(), statusModel.getQuestionId(), statusModel.getUserSignId(), "" + 0, uploadUrl);
                            } else {
                                Tools.updateStatusWithExamIdAndTestId(MyService.this, statusModel.getExamId(), statusModel.getGroupId(), statusModel.getbId(), statusModel.getQuestionId(), statusModel.getUserSignId(), "" + 0, statusModel.getAnswers() + "," + uploadUrl);
                            }
                        } else {
                            Tools.updateStatusWithExamIdAndTestId(MyService.this, statusModel.getExamId(), statusModel.getGroupId(), statusModel.getbId(), statusModel.getQuestionId(), statusModel.getUserSignId(), "" + 0, uploadUrl);
                        }
                        ArrayList<StatusModel> statusModelList = Tools.selectWithExamIdQusetionId(MyService.this, statusModel.getExamId(), statusModel.getUserSignId(), statusModel.getQuestionId());
                        if (statusModelList.size() > 0) {
                            StatusModel status = statusModelList.get(0);
                            String splitAnswer[] = status.getAnswers().split(",");
                            splitAnswer = Tools.trimArray(splitAnswer);
                            String splitStartTime[] = status.getStartTime().split(",");
                            splitStartTime = Tools.trimArray(splitStartTime);
                            String getAnswers = "";
                            for (int i = 0; i < splitAnswer.length; i++) {
                                for (int j = 0; j < splitStartTime.length; j++) {
                                    if (splitAnswer[i].contains(splitStartTime[j])) {
                                        getAnswers += splitAnswer[i] + ",";
                                    }
                                }
                            }
                            Tools.updateStatusWithExamIdAndTestId(MyService.this, statusModel.getExamId(), statusModel.getGroupId(), statusModel.getbId(), statusModel.getQuestionId(), statusModel.getUserSignId(), "" + 0, getAnswers);
                        }
                        isUploading = false;
                        WebSocketService.sendMessage(WebSocketService.HEART, "MyService UPLOAD_OSS_FINISHED " + uploadUrl, null, -1);
                    }
                }
            }
            putSuperObjectRequest.setProgressCallback(new ProgressCallback());

            // 执行分块上传
            client.putSuperObjectFromFile(putSuperObjectRequest);

        } catch (BceServiceException e) {
            System.out.println("Error ErrorCode: " + e.getErrorCode());
            System.out.println("Error RequestId: " + e.getRequestId());
            System.out.println("Error StatusCode: " + e.getStatusCode());
            System.out.println("Error ErrorType: " + e.getErrorType());
            System.out.println("Error Message: " + e.getMessage());
            isUploading = false;
        } catch (BceClientException e) {
            System.out.println(e.getMessage());
            isUploading = false;
        }
    }


    /**
     * Uploads one loose recording to OSS under its file name and reports progress and completion
     * to the bound UploadListCallback, not to the database.
     */
    public void uploadMonitorPatchMp4(Context context, String absolutePath) {
        if (isUploading) {
            System.out.println("---------- uploadMonitorPatchMp4 正在上传");

            return;
        } else {
            isUploading = true;
        }
        // Reads the current STS credentials straight from preferences. Expiry was already checked
        // by monitorCheckOSS.
        WebSocketService.sendMessage(WebSocketService.UPLOAD_OSS, "MyService youyi UPLOAD_OSS", null, -1);
        SharedPreferences mPerPreferences = context.getSharedPreferences("userData", Activity.MODE_PRIVATE);
        String endpoint = mPerPreferences.getString("endpoint", URLUtils.ENDPOINT);
        String bucket = mPerPreferences.getString("bucket", URLUtils.BUCKET);
        String url = mPerPreferences.getString("url", URLUtils.OSSURL);
        String accessKeyId = mPerPreferences.getString("accessKeyId", "");
        String accessKeySecret = mPerPreferences.getString("accessKeySecret", "");
        String securityToken = mPerPreferences.getString("securityToken", "");
        final OSS oss = getOssClient(endpoint, accessKeyId, accessKeySecret, securityToken);

        //创建文件元数据
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setHeader("x-oss-object-acl", "public-read");

        // Only the last path segment is used, so a path like SAVEPATH + "/clip_youyi.mp4" becomes
        // OSSNAME + "clip_youyi.mp4".
        String objectName = URLUtils.OSSNAME + absolutePath.substring(absolutePath.lastIndexOf("/") + 1);
        System.out.println("------------file.getAbsolutePath() is " + absolutePath);
        MultipartUploadRequest put = new MultipartUploadRequest(bucket, objectName, absolutePath, metadata);
        String finalUrl = url + "/" + objectName;
        System.out.println("------------uploadUrl is " + finalUrl);
        put.setPartSize(1 * 1024 * 1024L);

        // The callback field is read once into a local, because a client can clear it at any time
        // through clearCallback.
        put.setProgressCallback(new OSSProgressCallback<MultipartUploadRequest>() {
            @Override
            public void onProgress(MultipartUploadRequest request, long currentSize, long totalSize) {
                UploadListCallback cb = callback;
                if (destroyed || cb == null) {
                    return;
                }
                cb.onUploadingCallback(currentSize, totalSize, absolutePath);
            }
        });

        uploadWithFallback(oss, put, new FileUploadCallback() {
            @Override
            public void onSuccess(String fileKey) {
                try {
                    if (destroyed) {
                        return;
                    }
                    // Prepends the file name to the comma list that checkUploadAllFiles uses to
                    // skip finished files. The fallback count is cleared and the client notified
                    // only if that write succeeds, so a failed write leaves the file eligible and
                    // keeps its count.
                    String allUploadObjects = Tools.readAllUploadObject();
                    String fileName = absolutePath.substring(absolutePath.lastIndexOf("/") + 1);
                    if (Tools.writeAllUploadObject(context, fileName + "," + allUploadObjects)) {
                        multipartFallback.recordSuccess(fileKey);
                        UploadListCallback cb = callback;
                        if (cb != null) {
                            cb.onUploadFinishedCallback(finalUrl);
                        }
                    } else {
                        Log.w("MyService",
                                "Failed to record monitor upload; keeping retry mode");
                    }
                } finally {
                    isUploading = false;
                }
            }

            @Override
            public void onFailure(ClientException clientException,
                                  ServiceException serviceException) {
                // The flag is released so the next scan can try this file again.
                String logInfo = uploadError(clientException, serviceException);
                OSSLog.logError(logInfo);
                System.out.println("----------------- oss onFailure clientException " + clientException);
                System.out.println("----------------- oss onFailure serviceException " + serviceException);
                isUploading = false;
            }
        });
    }


    /**
     * Requests fresh STS credentials from the backend and stores them in "userData" for the upload
     * methods. The result arrives asynchronously, so the upload itself happens on a later poll.
     */
    public void getOSS(Context context) {
        // compareAndSet lets exactly one caller through, and it is skipped while a token refresh
        // runs, because that refresh calls getOSS again itself once it finishes.
        if (destroyed || refreshingLoginCredential.get()
                || !fetchingOss.compareAndSet(false, true)) {
            return;
        }
        try {
            UserModel user = Tools.getLoginUser(context);
            // When the login token has expired, the flag is released and a token refresh starts
            // instead. Its success path calls getOSS again with the new token.
            if (loginCredentialExpired(user)) {
                fetchingOss.set(false);
                refreshLoginCredential(context);
                return;
            }
            //请求后台获取阿里OSS授权信息
            String token = user.getToken();
            String appName = URLUtils.APP_NAME;
            String app = URLUtils.AccessKeyId;
            String env = URLUtils.ENV;
            String version = Tools.getVersionName(context);

            String time = "" + System.currentTimeMillis();
            // The key is the first 16 characters of the MD5 of token plus timestamp. It encrypts
            // the request body and is handed to the response converter.
            String aes_key = EncryptUtils.md5(token + time);
            aes_key = aes_key.substring(0, 16);

            // A new Retrofit instance is built per request because its converter is bound to this
            // request's key. The shared OkHttp client is still used.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(URLUtils.UTIL_BASE_URL)
                    .client(stsHttpClient)
                    .addConverterFactory(CustomGsonConverterFactory.create(aes_key))
                    .build();

            PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
            Map<String, String> mapData = new HashMap<String, String>();
            mapData.put("uid", user.getId());

            String paramsJson = new Gson().toJson(mapData);
            String postJson = Tools.JsonToAesParams(paramsJson, aes_key);

            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(mediaType, postJson);
            //获取服务器授权
            String signature = Tools.getSignature(appName,app,env,version,time,user.getSecretKey());
            Call<StsInfoResult> call = request.stsInfo(
                    token,
                    appName,
                    app,
                    env,
                    version,
                    time,
                    signature,
                    body
            );
            // The call is stored before the destroyed check, so either onDestroy cancels it or
            // this check does.
            stsCall = call;
            if (destroyed) {
                call.cancel();
                fetchingOss.set(false);
                return;
            }
            call.enqueue(new retrofit2.Callback<StsInfoResult>() {
                @Override
                public void onResponse(Call<StsInfoResult> call,
                                       Response<StsInfoResult> response) {
                    try {
                        if (destroyed || call.isCanceled()) {
                            return;
                        }
                        StsInfoResult getMessage = response.body();
                        // Only code "0" with data stores credentials. apply writes asynchronously,
                        // so the stored values are read on the next poll.
                        if (getMessage != null && "0".equals(getMessage.getCode())
                                && getMessage.getData() != null) {
                            SharedPreferences mPerPreferences =
                                    context.getSharedPreferences("userData",
                                            Activity.MODE_PRIVATE);
                            SharedPreferences.Editor edit = mPerPreferences.edit();
                            edit.putString("accessKeyId",
                                    getMessage.getData().getAccessKeyId());
                            edit.putString("accessKeySecret",
                                    getMessage.getData().getAccessKeySecret());
                            edit.putString("expiration",
                                    getMessage.getData().getExpiration());
                            edit.putString("requestId",
                                    getMessage.getData().getRequestId());
                            edit.putString("securityToken",
                                    getMessage.getData().getSecurityToken());
                            edit.putString("bucket",
                                    getMessage.getData().getBucket());
                            edit.putString("endpoint",
                                    getMessage.getData().getEndpoint());
                            edit.putString("url", getMessage.getData().getUrl());
                            edit.apply();
                        } else if (getMessage != null
                                && "4".equals(getMessage.getCode())) {
                            Log.w("MyService",
                                    "STS credential rejected; refreshing login token before retry");
                            refreshLoginCredential(context);
                        } else {
                            Log.w("MyService",
                                    "STS request failed; retry on next poll. HTTP "
                                            + response.code()
                                            + ", code=" + (getMessage == null
                                            ? "empty" : getMessage.getCode()));
                        }
                    } finally {
                        // The finally block releases the flag on every response path, including
                        // the early return for a cancelled call.
                        stsCall = null;
                        fetchingOss.set(false);
                    }
                }

                @Override
                public void onFailure(Call<StsInfoResult> call, Throwable t) {
                    // On failure the flag is released before the teardown check, so it is never
                    // left set.
                    stsCall = null;
                    fetchingOss.set(false);
                    if (destroyed || call.isCanceled()) {
                        return;
                    }
                    Log.w("MyService",
                            "STS request failed; retry on next poll", t);
                }
            });
        } catch (RuntimeException exception) {
            stsCall = null;
            fetchingOss.set(false);
            throw exception;
        }
    }

    /**
     * Treats the login token as expired when any part is missing or unparsable. tokenTime is an
     * epoch time in milliseconds and tokenExpiryTime a lifetime in seconds.
     */
    private boolean loginCredentialExpired(UserModel user) {
        try {
            if (user.getToken() == null || user.getToken().isEmpty()
                    || user.getTokenTime() == null || user.getTokenTime().isEmpty()
                    || user.getTokenExpiryTime() == null
                    || user.getTokenExpiryTime().isEmpty()) {
                return true;
            }
            // For example, tokenTime 1,000,000 and tokenExpiryTime 7200 give a lifetime of
            // 7,200,000 ms, so the token counts as expired from 8,200,000 ms onward.
            long tokenIssuedAt = Long.parseLong(user.getTokenTime());
            long tokenLifetimeMillis = Math.multiplyExact(
                    Long.parseLong(user.getTokenExpiryTime()), 1000L);
            return System.currentTimeMillis() >= Math.addExact(
                    tokenIssuedAt, tokenLifetimeMillis);
        } catch (NumberFormatException | ArithmeticException exception) {
            Log.w("MyService",
                    "Invalid login credential expiry; refreshing token",
                    exception);
            return true;
        }
    }

    /**
     * Requests a new login token and stores it in "userData". On success it calls getOSS so the
     * pending STS request follows without waiting for a poll.
     */
    private void refreshLoginCredential(Context context) {
        if (destroyed || !refreshingLoginCredential.compareAndSet(false, true)) {
            return;
        }
        try {
            UserModel user = Tools.getLoginUser(context);
            // An empty token or user id is sent as "0", and the encryption key is derived from
            // whichever value is sent.
            String credential = user.getToken().isEmpty()
                    ? "0" : user.getToken();
            String appName = URLUtils.APP_NAME;
            String app = URLUtils.AccessKeyId;
            String env = URLUtils.ENV;
            String version = Tools.getVersionName(context);
            String time = "" + System.currentTimeMillis();
            String key = EncryptUtils.md5(credential + time).substring(0, 16);
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(URLUtils.UTIL_BASE_URL)
                    .client(stsHttpClient)
                    .addConverterFactory(CustomGsonConverterFactory.create(key))
                    .build();
            PostRequest_Interface request =
                    retrofit.create(PostRequest_Interface.class);

            Map<String, String> parameters = new HashMap<>();
            parameters.put("uid", user.getId().isEmpty() ? "0" : user.getId());
            String plainBody = new Gson().toJson(parameters);
            RequestBody body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    Tools.JsonToAesParams(plainBody, key));

            Call<getTokenResult> call = request.getToken(
                    credential,
                    appName,
                    app,
                    env,
                    version,
                    time,
                    Tools.getSignature(appName, app, env, version, time,
                            user.getSecretKey()),
                    body
            );
            // Stored so that onDestroy can cancel the request.
            tokenRefreshCall = call;
            call.enqueue(new retrofit2.Callback<getTokenResult>() {
                @Override
                public void onResponse(Call<getTokenResult> responseCall,
                                       Response<getTokenResult> response) {
                    boolean refreshed = false;
                    try {
                        if (destroyed || responseCall.isCanceled()) {
                            return;
                        }
                        getTokenResult result = response.body();
                        // A response counts as success only with code "0" and a non-empty token.
                        if (result != null && "0".equals(result.getCode())
                                && result.getData() != null
                                && result.getData().getToken() != null
                                && !result.getData().getToken().isEmpty()) {
                            SharedPreferences preferences =
                                    context.getSharedPreferences("userData",
                                            Activity.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("token", result.getData().getToken());
                            // The issue time is taken from the device clock at the moment the
                            // token is stored, and loginCredentialExpired measures the lifetime
                            // from it.
                            editor.putString("tokenTime",
                                    "" + System.currentTimeMillis());
                            editor.putString("tokenExpiryTime",
                                    result.getData().getTokenExpiryTime());
                            // commit is synchronous, so refreshed is true only once the new token
                            // is on disk and getOSS can read it.
                            refreshed = editor.commit();
                            if (!refreshed) {
                                Log.w("MyService",
                                        "Refreshed login token could not be stored");
                            }
                        } else {
                            Log.w("MyService",
                                    "Login token refresh failed. HTTP "
                                            + response.code() + ", code="
                                            + (result == null ? "empty"
                                            : result.getCode()));
                        }
                    } finally {
                        // The flag is released before getOSS is called below. getOSS returns at
                        // once while refreshingLoginCredential is set, so the new STS request
                        // would otherwise never start.
                        tokenRefreshCall = null;
                        refreshingLoginCredential.set(false);
                    }
                    if (refreshed && !destroyed) {
                        Log.i("MyService",
                                "Login token refreshed; requesting new STS credential");
                        getOSS(context);
                    }
                }

                @Override
                public void onFailure(Call<getTokenResult> responseCall,
                                      Throwable throwable) {
                    // The flag is released before the teardown check, so a failed refresh can be
                    // retried on a later poll.
                    tokenRefreshCall = null;
                    refreshingLoginCredential.set(false);
                    if (destroyed || responseCall.isCanceled()) {
                        return;
                    }
                    Log.w("MyService",
                            "Login token refresh failed; retry on next poll",
                            throwable);
                }
            });
        } catch (RuntimeException exception) {
            tokenRefreshCall = null;
            refreshingLoginCredential.set(false);
            throw exception;
        }
    }

    /**
     * Both are created on the first call to listenerPhoneState and kept, so closePhoneState and
     * onDestroy can unregister that same listener.
     */
    private PhoneStateListener phoneStateListener;
    private TelephonyManager tm;



    /**
     * Volatile because clients set it through the binder while upload threads read it.
     */
    private volatile UploadListCallback callback;

    /**
     * Handle returned to bound clients. Every method acts on the shared service state, so any
     * binder can start or stop the timers.
     */
    public class MyBind extends Binder {

        public void log() {
            Toast.makeText(MyService.this, "服务", Toast.LENGTH_SHORT).show();
        }

        /**
         * Only one callback is held, so a later init replaces the earlier one.
         */
        public void init(UploadListCallback call) {
            callback = call;
        }

        /**
         * The callback is cleared only when it is still the caller's own, so a client unbinding
         * late cannot remove a callback registered after it.
         */
        public void clearCallback(UploadListCallback call) {
            if (callback == call) {
                callback = null;
            }
        }

        /**
         * Restarts the upload poll. Queued messages 1, 2 and 7 from the previous timer are dropped
         * first, so stale checks do not run alongside the new schedule.
         */
        public void openTimer() {
            if (destroyed) {
                return;
            }
            handler.removeMessages(1);
            handler.removeMessages(2);
            handler.removeMessages(7);
            if (timer != null) {
                timer.cancel();
            }
            if (task != null) {
                task.cancel();
            }
            timerTask();
            timer = new Timer();
            // The first run comes after 50 ms and later runs come every 5 seconds. Timer.schedule
            // waits that delay after each run rather than catching up on missed ones.
            timer.schedule(task, 50, 5 * 1000);
        }

        /**
         * Replaces any previous device timer and schedules the device task immediately and then
         * every 30 seconds.
         */
        public void openDeviceTimer() {
            if (destroyed) {
                return;
            }
            if (deviceTimer != null) {
                deviceTimer.cancel();
            }
            if (deviceTask != null) {
                deviceTask.cancel();
            }
            initDeviceTask();
            deviceTimer = new Timer();
            deviceTimer.schedule(deviceTask, 0, 30 * 1000);
        }

        public void phoneState() {
            listenerPhoneState();
        }

        /**
         * Stops the device timer and clears both fields, so a later openDeviceTimer starts fresh.
         */
        public void closeDeviceTimer() {

            if (deviceTimer != null) {
                deviceTimer.cancel();
                deviceTimer.purge();
                deviceTimer = null;
            }
            if (deviceTask != null) {
                deviceTask.cancel();
                deviceTask = null;
            }
        }

        /**
         * Unregisters the listener but keeps it and the manager, so phoneState can register them
         * again.
         */
        public void closePhoneState() {
            if (tm != null && phoneStateListener != null) {
                tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        }
    }

    /**
     * Creates the listener and TelephonyManager once and reuses them, and registers the listener
     * for call-state events. RINGING shows the call dialog with message 5. IDLE and OFFHOOK hide it
     * with 6, so answering or ending the call dismisses it.
     */
    private void listenerPhoneState() {
        if (phoneStateListener == null) {
            phoneStateListener = new PhoneStateListener() {

                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    super.onCallStateChanged(state, incomingNumber);
                    Message message = new Message();
                    switch (state) {
                        //无任何状态时（空闲状态）
                        case TelephonyManager.CALL_STATE_IDLE:
                            WebSocketService.sendMessage(WebSocketService.HEART, "MyService CALL_STATE_IDLE", null, -1);
                            message.what = 6;
                            handler.sendMessage(message);
                            break;
                        //电话响铃时
                        case TelephonyManager.CALL_STATE_RINGING:
                            WebSocketService.sendMessage(WebSocketService.HEART, "MyService CALL_STATE_RINGING", null, -1);
                            message.what = 5;
                            handler.sendMessage(message);
                            break;
                        //电话被接听时
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            WebSocketService.sendMessage(WebSocketService.HEART, "MyService CALL_STATE_OFFHOOK", null, -1);
                            message.what = 6;
                            handler.sendMessage(message);
                            break;
                    }

                }
            };
        }

        // The manager is fetched once. A missing READ_PHONE_STATE permission only skips
        // registration, and the service keeps running.
        if (tm == null) {
            tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        }
        try {
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (SecurityException e) {
            // Without READ_PHONE_STATE the call-state events are not available.
            Log.w("MyService", "Call state not available", e);
        }

    }



    /**
     * Each bind gets a new MyBind, but all of them operate on this one service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        MyBind mb = new MyBind();
        return mb;
    }
}
