/*
 * Runs as a bound Android service that prepares an exam for offline use. It asks the server for
 * the exam package URL and MD5, downloads the zip, checks it against that MD5 and unzips it. It
 * then decrypts content.json into an ExamModel and downloads every listed file that is missing or
 * fails its MD5, reporting progress, speed, failure and completion to a
 * DownloadBackgroundCallback. Control moves between download threads and a Handler through message
 * codes: 1 progress, 2 and 3 failure, 4 verify and continue, 5 after a finished download, 7
 * cancel. The fields isZipDownload, downloadCount, needDownloadList, isUrl and speedBytes are
 * shared across these steps, and the sequence starts with MyBind.openTimer.
 */
package com.aldetia.artplatform.ui.exam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.model.ExamModel;
import com.aldetia.artplatform.ui.model.StatusModel;
import com.aldetia.artplatform.ui.result.UserSignInfo;
import com.aldetia.artplatform.ui.utils.CustomGsonConverterFactory;
import com.aldetia.artplatform.ui.utils.DownloadListener;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.PostRequest_Interface;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.alibaba.sdk.android.oss.OSS;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Implements DownloadListener so the OkHttp response thread can call onDownloading and
 * onDownloadSuccess directly; those methods only post messages and flip flags.
 */
public class DownloadBackgroundService extends Service implements DownloadListener {

    /**
     * Drives the 500 ms speed report; replaced by openSpeedTimer and cleared by MyBind.closeTimer.
     */
    private Timer timer = new Timer();
    private TimerTask task;
    private Timer deviceTimer = new Timer();

    @Override
    public void onDestroy() {
        // Only deviceTimer is cancelled here; the speed timer is stopped through
        // MyBind.closeTimer.
        deviceTimer.cancel();
        super.onDestroy();
    }


    public DownloadBackgroundCallback callback;
    private AlertDialog blueToothDialog;
    private TelephonyManager tm;
    private AlertDialog phoneDialog;
    private boolean isUploading = false;
    private boolean isShowBlueToothDialog = false;
    private boolean isShowPhoneDialog = false;
    private PhoneStateListener phoneStateListener;
    /**
     * Retry budget for the sign-info request. Starting at 5, each failure decrements it and
     * retries while it is still at least 0, so up to six retries follow the first failure.
     * openTimer resets it.
     */
    private int retryCount = 5;
    private OSS oss;
    private StatusModel statusModel;
    private String uploadUrl;


    /**
     * Last path segment of the package URL, set in info and used to locate the zip under SAVEPATH.
     */
    private String fileName;
    /**
     * True while the current download is the exam package: it is saved directly in SAVEPATH and
     * reports percentage progress. False means an item from needDownloadList, saved in the exam
     * dir.
     */
    private boolean isZipDownload = false;

    /**
     * Index into needDownloadList of the file being fetched or verified; reset to 0 on cancel, on
     * failure code 3 and when a pass completes.
     */
    private int downloadCount = 0;
    /**
     * When false, the next getDownloadUrl call picks the item's backup URL; onDownloadFailed sets
     * it and getDownloadUrl resets it after one use.
     */
    public boolean isUrl = true;
    /**
     * Items from content.json whose local copy is missing or has a wrong MD5; rebuilt by
     * checkExamNotDownload and emptied by the cancel message.
     */
    private ArrayList<ExamModel.FileList> needDownloadList;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the service, so all
     * cases below run one at a time there, even when posted from download threads.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Posted at the start of every download thread; no action is taken.
                case 0:
                    break;
                // arg1 carries the zip percentage, so the callback always gets a total of 100.
                case 1:
                    int progress = msg.arg1;
                    callback.onDownloadingCallback(progress, 100);
                    break;
                // General failure: network error, stream error, unzip error or bad sign-info
                // reply. The speed counter is cleared but downloadCount is kept.
                case 2: {
                    speedBytes = 0;
                    callback.onDownloadingOnFailureCallback();
                }
                break;
                // Like 2, but also resets downloadCount, so the next attempt restarts from the
                // first listed file.
                case 3: {
                    downloadCount = 0;
                    speedBytes = 0;
                    callback.onDownloadingOnFailureCallback();
                }
                break;
                // Runs after each finished download to verify the result and choose the next step.
                case 4: {
                    if (isZipDownload) {
                        //the exam package has been downloaded
                        isZipDownload = false;
                        // The zip branch clears isZipDownload first and restores it before any
                        // retry, so the flag stays true only while the package itself is being
                        // fetched.
                        if (Tools.fileIsExists(URLUtils.SAVEPATH + "/" + fileName)) {

                            String get_md5 = Tools.getFileMD5(new File(URLUtils.SAVEPATH + "/" + fileName));
                            System.out.println("-------md5 is " + get_md5);
                            // A matching MD5 leads to unzipping into the exam dir and then to
                            // checkExamNotDownload. A mismatch is reported as failure code 3, with
                            // isZipDownload set back for the next try.
                            if (get_md5.equalsIgnoreCase(MyApplication.getInstance().getMyExam().getFormalExamPaperMd5())) {
                                unzipExamFile(URLUtils.SAVEPATH, fileName, MyApplication.getInstance().getMyExam().getDir());
                            } else {
                                isZipDownload = true;
                                Message msg_zipDownload = new Message();
                                msg_zipDownload.what = 3;
                                handler.sendMessage(msg_zipDownload);
                            }
                        } else {
                            // The zip is absent after a reported success, so it is fetched again.
                            isZipDownload = true;
                            downloadFile(MyApplication.getInstance().getMyExam().getFormalExamPaperUrl());
                        }
                    } else {
                        if (needDownloadList.size() > 0) {
                            // Builds the local name of the current item from its primary URL, even
                            // if the bytes came from the backup URL.
                            String targetFileName = Tools.getFileName(DownloadBackgroundService.this, needDownloadList.get(downloadCount).getUrl());
                            if (Tools.fileIsExists(URLUtils.SAVEPATH + "/" + MyApplication.getInstance().getMyExam().getDir() + "/" + targetFileName)) {
                                //判断md5
                                String get_md5 = Tools.getFileMD5(new File(URLUtils.SAVEPATH + "/" + MyApplication.getInstance().getMyExam().getDir() + "/" + targetFileName));
                                // Only a matching MD5 advances downloadCount; a mismatch goes to
                                // failure code 3, which restarts the list from index 0.
                                if (get_md5.equalsIgnoreCase(needDownloadList.get(downloadCount).getMd5())) {
                                    //check next
                                    downloadCount = downloadCount + 1;
                                    if (downloadCount < needDownloadList.size()) {
                                        SpannableString string = null;
                                        // Label such as "3/5 文件" when downloadCount is 2 of 5
                                        // items. index is 1 and length minus 3 is 3, so the green
                                        // span [2,3) covers just the total "5".
                                        String progressString = (downloadCount + 1) + "/" + needDownloadList.size() + " 文件";
                                        string = new SpannableString(progressString);
                                        int index = progressString.indexOf("/");
                                        string.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.green)),
                                                index + 1, progressString.length() - 3,
                                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        // The next index is downloaded without checking whether
                                        // that file already exists; case 4 checks it after the
                                        // download.
                                        downloadFile(getDownloadUrl());
                                    } else {
                                        //finish download
                                        downloadCount = 0;
                                        // All items verified; the index is reset before the finish
                                        // callback so a later pass starts from 0.
                                        callback.onDownloadingFinishCallback();
                                    }
                                } else {
                                    //retry download
                                    Message msg_zipDownload = new Message();
                                    msg_zipDownload.what = 3;
                                    handler.sendMessage(msg_zipDownload);
                                }
                            } else {
                                //first download
                                downloadFile(getDownloadUrl());
                            }
                        } else {
                            // With an empty list, such as after a cancel, content.json is
                            // decrypted again and the list rebuilt from disk.
                            checkExamNotDownload(URLUtils.SAVEPATH, MyApplication.getInstance().getMyExam().getDir());
                        }
                    }
                }
                break;
                case 5: {
                    //download
                    if (needDownloadList != null) {
                        // After a list item, progress is reported as a file count. Before any list
                        // exists, as for the first zip, it is reported as 1 of 1.
                        callback.onDownloadingCallback(downloadCount, needDownloadList.size());
                    } else {
                        callback.onDownloadingCallback(1, 1);
                    }
                    // Verification is posted as a separate message, so it runs after anything
                    // already queued on the handler.
                    Message action = new Message();
                    action.what = 4;
                    handler.sendMessage(action);
                }
                break;

                // Posted by downloadFile when cancelDownload is set; emptying the list makes the
                // next case 4 rebuild it through checkExamNotDownload.
                case 7: {
                    //取消任务
                    downloadCount = 0;
                    needDownloadList = new ArrayList<>();
                }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * Set by MyBind.cancelDownload; checked only when a new download starts, so a transfer already
     * running completes.
     */
    private boolean cancelDownload = false;
    /**
     * Bytes read since the last speed tick. The download thread adds to it and the timer task
     * drains it, both while holding the service monitor.
     */
    private int speedBytes = 0;


    @Override
    public void onCreate() {
        NotificationManager manager =  (NotificationManager)MyApplication.getInstance().getSystemService(NOTIFICATION_SERVICE);
        // From API 26 on, the channel has to exist before startForeground can use it. Both use id
        // "1", with low importance to keep the notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("1", URLUtils.APP_NAME, NotificationManager.IMPORTANCE_LOW));
            startForeground(1, new Notification.Builder(getApplicationContext(), "1").build());
        }
        super.onCreate();

    }

    /**
     * Entry point of a download pass: fetches the package URL and MD5 for the current exam, stores
     * them on the shared exam object and hands over to checkFile.
     */
    public void info(DownloadBackgroundCallback callback) {
        this.callback = callback;
        //开始下载
        WebSocketService.sendMessage(WebSocketService.HEART, "BeginExamActivity /api/app/paper/last/userSignInfo", null, -1);

        String timestamp = System.currentTimeMillis() + "";

        // The key is the first 16 hex characters of md5(token + timestamp). It encrypts the
        // request body and is given to the converter for the reply, so each call, retries
        // included, gets a fresh pair.
        String key = EncryptUtils.md5(Tools.getLoginUser(this).getToken() + timestamp).substring(0, 16);
        Retrofit retrofit = new Retrofit.
                Builder().baseUrl(URLUtils.UTIL_BASE_URL).
                addConverterFactory(CustomGsonConverterFactory.create(key)).
                build();


        PostRequest_Interface request_userSignInfo = retrofit.create(PostRequest_Interface.class);
        // paperId is sent as a string while uid and userSignId keep their own types in the JSON.
        Map<String, Object> params = new HashMap<>();
        params.put("uid", Tools.getLoginUser(this).getId());
        params.put("userSignId", MyApplication.getInstance().getMyExam().getId());
        params.put("paperId", MyApplication.getInstance().getMyExam().getPaperId() + "");
        String str = new Gson().toJson(params);
        String result = Tools.JsonToAesParams(str, key);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), result);


        // The timestamp and its signature go in the headers next to the token and app identity,
        // matching the key used for the body.
        Call<UserSignInfo> call_userSignInfo = request_userSignInfo.userSignInfo(Tools.getLoginUser(this).getToken(), URLUtils.APP_NAME, URLUtils.AccessKeyId, URLUtils.ENV, Tools.getVersionName(this), timestamp, Tools.getSignature(this, timestamp), body);
        call_userSignInfo.enqueue(new retrofit2.Callback<UserSignInfo>() {
            @Override
            public void onResponse(Call<UserSignInfo> call, Response<UserSignInfo> response) {
                if (response.body() != null) {
                    // A code of 0 means success; any other code, or a missing body, becomes
                    // failure message 2.
                    if (Integer.parseInt(response.body().getCode()) == 0) {
                        System.out.println("---------BeginExamActivity /api/app/paper/last/userSignInfo success");
                        WebSocketService.sendMessage(WebSocketService.HEART, "BeginExamActivity /api/app/paper/last/userSignInfo success", null, -1);

                        System.out.println("--------response.body().getData().getZipUrl() is " + response.body().getData().getFormalExamPaperUrl());
                        MyApplication.getInstance().getMyExam().setFormalExamPaperUrl(response.body().getData().getFormalExamPaperUrl());
                        MyApplication.getInstance().getMyExam().setFormalExamPaperMd5(response.body().getData().getFormalExamPaperMd5());
                        String url = response.body().getData().getFormalExamPaperUrl();
                        // For a URL ending in "p12.v2.zip", fileName is "p12.v2.zip" and dir
                        // becomes "p12", the text before the first dot.
                        fileName = url.substring(url.lastIndexOf("/") + 1);

                        String[] name = fileName.split("\\.");
                        MyApplication.getInstance().getMyExam().setDir(name[0]);

                        //Persist the exam data
                        String json = new Gson().toJson(MyApplication.getInstance().getMyExam());
                        // The exam object is saved before checking files, so the new URL, MD5 and
                        // dir are persisted even if the download later fails.
                        Tools.persistentObject(DownloadBackgroundService.this, json);
                        checkFile();
                    } else {
                        System.out.println("---------BeginExamActivity /api/app/paper/last/userSignInfo error");
                        WebSocketService.sendMessage(WebSocketService.HEART, "DownloadBackgroundService /api/app/paper/last/userSignInfo error " + Integer.parseInt(response.body().getCode()), null, -1);
                        handler.sendEmptyMessage(2);
                    }
                } else {
                    handler.sendEmptyMessage(2);
                }
            }

            @Override
            public void onFailure(Call<UserSignInfo> call, Throwable throwable) {
                System.out.println("---------BeginExamActivity /api/app/paper/last/userSignInfo onFailure");
                WebSocketService.sendMessage(WebSocketService.HEART, "DownloadBackgroundService /api/app/paper/last/userSignInfo onFailure " + throwable, null, -1);
                // Network failures retry info with the same callback until retryCount drops below
                // 0; no failure message is posted on this path.
                retryCount--;
                if (retryCount >= 0) {
                    info(callback);
                }
            }
        });
    }

    /**
     * Builds a fresh task each time, since openSpeedTimer cancels the previous one.
     */
    public void openSpeedTask(){
        task = new TimerTask() {

            @Override
            public void run() {
                int bytes;
                // Reading and zeroing under the service lock keeps bytes added by the download
                // thread between the two steps from being lost.
                synchronized (DownloadBackgroundService.this) {
                    bytes = speedBytes;
                    speedBytes = 0;
                }
                // Reports bytes per 500 ms tick; three full 2048-byte reads in one tick give 6144.
                callback.onDownloadingSpeedTestCallback(bytes);
            }
        };
    }

    public void openSpeedTimer(){
        System.out.println("----------------------openSpeedTIMER");
        // A cancelled Timer can't be rescheduled, so the old timer and task are both dropped and
        // new ones created.
        if(timer != null){
            timer.cancel();
            timer.purge();
            timer = null;
        }
        if(task != null){
            task.cancel();
            task = null;
        }
        openSpeedTask();
        timer = new Timer();
        // Runs at once and then every 500 ms until closeTimer or the next openSpeedTimer call.
        timer.schedule(task,0, 500);
    }

    //check the downloaded file
    public void checkFile() {
        WebSocketService.sendMessage(WebSocketService.HEART, "BeginExamActivity checkFile", null, -1);
        // Starts the speed timer before any branch, so it runs for every download that follows.
        openSpeedTimer();
        // The zip is reused only if its MD5 matches the server value; otherwise it is downloaded
        // again in zip mode.
        if (Tools.fileIsExists(URLUtils.SAVEPATH + "/" + fileName)) {
            //exists and check md5
            String get_md5 = Tools.getFileMD5(new File(URLUtils.SAVEPATH + "/" + fileName));
            if (get_md5.equalsIgnoreCase(MyApplication.getInstance().getMyExam().getFormalExamPaperMd5())) {
                // A missing exam dir, or a dir without content.json, means the package was never
                // unzipped or was unzipped only in part.
                if (!Tools.fileIsExists(URLUtils.SAVEPATH + "/" + MyApplication.getInstance().getMyExam().getDir())) {
                    unzipExamFile(URLUtils.SAVEPATH, fileName, MyApplication.getInstance().getMyExam().getDir());
                } else {
                    if (!Tools.fileIsExists(URLUtils.SAVEPATH + "/" + MyApplication.getInstance().getMyExam().getDir() + "/content.json")) {
                        unzipExamFile(URLUtils.SAVEPATH, fileName, MyApplication.getInstance().getMyExam().getDir());
                    } else {
                        String path = Tools.ReadTxtFile(URLUtils.SAVEPATH + "/" + MyApplication.getInstance().getMyExam().getDir() + "/content.json");
                        // A blank content.json gets the same treatment as a bad zip: the whole
                        // package is downloaded again.
                        if (path != null && !path.trim().isEmpty()) {
                            checkExamNotDownload(URLUtils.SAVEPATH, MyApplication.getInstance().getMyExam().getDir());
                        } else {
                            isZipDownload = true;
                            downloadFile(MyApplication.getInstance().getMyExam().getFormalExamPaperUrl());
                        }
                    }
                }
            } else {
                //retry download
                isZipDownload = true;
                downloadFile(MyApplication.getInstance().getMyExam().getFormalExamPaperUrl());
            }
        } else {
            //first download
            isZipDownload = true;
            downloadFile(MyApplication.getInstance().getMyExam().getFormalExamPaperUrl());
        }
    }

    //download the file at url
    public void downloadFile(final String url) {
        System.out.println("-----------downloadFile is " + url);
        // After a cancel, no new download starts; message 7 clears the list and index instead.
        if (cancelDownload) {
            Message cancel = new Message();
            cancel.what = 7;
            handler.sendMessage(cancel);
            return;
        }
        // The previous download thread is interrupted and forgotten so that only one thread is
        // tracked at a time.
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // The thread runs its own Looper so it stays alive until an OkHttp callback calls
                // quit; the callbacks themselves run on OkHttp's threads.
                Looper.prepare();
                final Looper looper = Looper.myLooper();
                Message msg_progress_0 = new Message();
                msg_progress_0.what = 0;
                handler.sendMessage(msg_progress_0);

                WebSocketService.sendMessage(WebSocketService.DOWN_ZIP, "BeginExamActivity DOWNLOAD " + url, null, -1);
                final Request request = new Request.Builder().url(url).build();
                // A new OkHttpClient is created for each download.
                new OkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(okhttp3.Call call, IOException e) {
                        Message msg = new Message();
                        msg.what = 2;
                        handler.sendMessage(msg);
                        e.printStackTrace();
                        WebSocketService.sendMessage(WebSocketService.DOWN_ERROR, "BeginExamActivity DOWNLOAD request failed" + url, null, -1);
                        // Quitting the looper ends Looper.loop below, and with it this thread.
                        looper.quit();
                    }

                    @Override
                    public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                        //下载进度
                        int progress = 0;
                        InputStream is = null;
                        byte[] buf = new byte[2048];
                        int len = 0;
                        FileOutputStream fos = null;
                        String savePath = URLUtils.SAVEPATH;
                        // Zip mode saves to SAVEPATH; list items go into the exam dir, which must
                        // already exist from unzipping.
                        if (!isZipDownload) {
                            savePath = savePath + "/" + MyApplication.getInstance().getMyExam().getDir();
                        }
                        try {
                            is = response.body().byteStream();
                            long total = response.body().contentLength(); //may be -1 when the length is unknown
                            long sum = 0;
                            // The local file name is the last URL segment, overwriting any earlier
                            // copy.
                            File file = new File(savePath, url.substring(url.lastIndexOf("/") + 1));

                            fos = new FileOutputStream(file);
                            while ((len = is.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                                // The count is added under the same lock the speed task uses to
                                // drain it.
                                synchronized (DownloadBackgroundService.this) {
                                    speedBytes = speedBytes + len;
                                }
                                sum += len;
                                // Percentage needs a known length. With sum 1024 of total 4096 it
                                // is 25; when contentLength is -1 it stays 0.
                                progress = total > 0 ? (int) (sum * 1.0f / total * 100) : 0;
                                //下载中
                                onDownloading(progress);
                            }
                            // Flushing before onDownloadSuccess means the bytes are written out
                            // before case 4 hashes the file.
                            fos.flush();
                            //下载完成
                            onDownloadSuccess();
                        } catch (Exception e) {
                            // Any error while streaming, such as a missing body, an unwritable
                            // path or a read error, becomes failure message 2.
                            Message msg = new Message();
                            msg.what = 2;
                            handler.sendMessage(msg);
                            e.printStackTrace();
                        } finally {
                            try {
                                if (is != null)
                                    is.close();
                            } catch (IOException e) {
                            }
                            try {
                                if (fos != null)
                                    fos.close();
                            } catch (IOException e) {
                            }
                            // Clears the shared reference from the worker side too, so the next
                            // downloadFile has nothing to interrupt.
                            if (thread != null) {
                                thread = null;
                            }
                            looper.quit();
                        }
                    }
                });
                // Blocks here until one of the callbacks quits the looper.
                Looper.loop();
            }
        });
        thread.start();
    }

    /**
     * The download thread currently tracked; replaced by each downloadFile call and cleared when a
     * response finishes.
     */
    private Thread thread;

    //unzip the file (fileName file name)
    public void unzipExamFile(String path, String fileName, String unzipFileName) {
        try {
            // Extracts path/fileName into path/unzipFileName, the exam dir derived in info.
            Tools.unzipFile(path + "/" + fileName, path + "/" + unzipFileName);
            WebSocketService.sendMessage(WebSocketService.DEC_SUCCESS, "BeginExamActivity Unzip success", null, -1);
            // A successful unzip goes straight on to reading content.json and checking the listed
            // files.
            checkExamNotDownload(path, unzipFileName);
        } catch (IOException e) {
            System.out.println("题目加载失败,请重试 e " + e);
            WebSocketService.sendMessage(WebSocketService.DEC_ERROR, "BeginExamActivity Unzip Failed", null, -1);
            // An unzip error is reported as failure 2, which keeps downloadCount.
            Message msg_zipDownload = new Message();
            msg_zipDownload.what = 2;
            handler.sendMessage(msg_zipDownload);
        }
    }

    //decrypt content.json and collect the files that are missing or damaged
    public void checkExamNotDownload(String path, String unzipFileName) {
        String result = Tools.ReadTxtFile(path + "/" + unzipFileName + "/content.json");
        // The content.json key is the first 16 characters of md5(PaperSecret + paperId), so it
        // depends only on the paper, not on the session.
        String access_token = EncryptUtils.md5(URLUtils.PaperSecret + MyApplication.getInstance().getMyExam().getPaperId());
        String key = access_token.substring(0, 16);
        result = EncryptUtils.decrypt(key, result);
        System.out.println("-----path is " + result);
        Gson gson = new Gson();
        // The decrypted ExamModel replaces the one on the shared exam object and is persisted with
        // it.
        MyApplication.getInstance().getMyExam().setExamModel(gson.fromJson(result, ExamModel.class));

        //Persist the exam data
        String json = new Gson().toJson(MyApplication.getInstance().getMyExam());
        System.out.println("-----begin exam activity json is " + json);
        Tools.persistentObject(DownloadBackgroundService.this, json);

        ArrayList<ExamModel.FileList> fileList = MyApplication.getInstance().getMyExam().getExamModel().getFileList();
        // The list is rebuilt from scratch on each call, so items fixed in an earlier pass are
        // dropped.
        needDownloadList = new ArrayList<>();
        //解析文件列表元素文件是否存在
        for (int index = 0; index < fileList.size(); index++) {
            // Each item's local name is the last segment of its primary URL, matching where
            // downloadFile saves it.
            String getFileName = fileList.get(index).getUrl().substring(fileList.get(index).getUrl().lastIndexOf("/") + 1);
            if (!Tools.fileIsExists(path + "/" + unzipFileName + "/" + getFileName)) {
                // Any item that needs fetching switches the service to list mode, which saves into
                // the exam dir and skips percentage progress.
                isZipDownload = false;
                needDownloadList.add(fileList.get(index));
                continue;
            }
            String fileMD5 = Tools.getFileMD5(new File(path + "/" + unzipFileName + "/" + getFileName));
            if (!fileMD5.equalsIgnoreCase(fileList.get(index).getMd5())) {
                isZipDownload = false;
                needDownloadList.add(fileList.get(index));
            }
        }
        //The download list is not empty, need to manually download files, otherwise go to the test
        if (needDownloadList.size() > 0) {
            // Each pass starts at the first item that needs fetching.
            downloadCount = 0;
            downloadFile(getDownloadUrl());
        } else {
            // Nothing is missing or damaged, so the exam is ready without further downloads.
            callback.onDownloadingFinishCallback();
        }
    }

    public String getDownloadUrl() {
        // Uses the item's url unless isUrl is false; then it uses bakUrl, falling back to url when
        // bakUrl is null. Needs downloadCount to be a valid index into needDownloadList.
        String downloadUrl = isUrl == true ? needDownloadList.get(downloadCount).getUrl() : (needDownloadList.get(downloadCount).getBakUrl() != null ? needDownloadList.get(downloadCount).getBakUrl() : needDownloadList.get(downloadCount).getUrl());
        // The backup URL applies to one request only; later calls use the primary URL again.
        isUrl = true;
        return downloadUrl;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new MyBind; all of them act on this one service instance.
        return new MyBind();
    }

    public class MyBind extends Binder {

        public void log() {
            Toast.makeText(DownloadBackgroundService.this, "服务", Toast.LENGTH_SHORT).show();
        }

        /**
         * Clears any earlier cancel and restores the retry budget before starting a new pass
         * through info.
         */
        public void openTimer(DownloadBackgroundCallback callback) {
            cancelDownload = false;
            retryCount = 5;
            info(callback);
        }

        /**
         * Only flags the cancel, which takes effect at the next downloadFile call; isUrl is reset
         * so a later pass starts from primary URLs.
         */
        public void cancelDownload(){
            cancelDownload = true;
            isUrl = true;
        }

        /**
         * Stops the speed reports; checkFile recreates the timer on the next pass.
         */
        public void closeTimer(){
            if (timer != null) {
                timer.purge();
                timer.cancel();
                timer = null;
            }
            if (task != null) {
                task.cancel();
                task = null;
            }
        }

    }

    @Override
    public void onDownloading(int progress) {
        System.out.println("-----------------onDownloading " + progress);
        // Only the zip reports percentages; list items report progress as a file count through
        // message 5.
        if (isZipDownload) {
            Message msg_progress_1 = new Message();
            msg_progress_1.what = 1;
            msg_progress_1.arg1 = progress;
            handler.sendMessage(msg_progress_1);
        }
    }

    @Override
    public void onDownloadFailed() {
        // Code 3 resets downloadCount, so the list is walked again from the start.
        Message msg = new Message();
        msg.what = 3;
        handler.sendMessage(msg);
        WebSocketService.sendMessage(WebSocketService.DOWN_ERROR, "BeginExamActivity DOWNLOAD response failed", null, -1);
        // Switches the next getDownloadUrl call to the backup URL.
        isUrl = false;
    }

    @Override
    public void onDownloadSuccess() {
        System.out.println("-----------------onDownloadSuccess");
        // Message 5 reports progress and then queues verification through message 4.
        Message message = new Message();
        message.what = 5;
        handler.sendMessage(message);
        // Restores the primary URL for the next item after a successful download.
        isUrl = true;
        WebSocketService.sendMessage(WebSocketService.DOWN_SUCCESS, "BeginExamActivity DOWNLOAD Success", null, -1);
    }
}
