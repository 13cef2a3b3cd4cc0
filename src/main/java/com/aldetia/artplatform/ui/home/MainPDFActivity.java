/*
 * Shows a PDF whose address comes from the launching Intent's "url" extra. If a file with the same
 * last path segment already exists under URLUtils.SAVEPATH, that copy is opened; otherwise the
 * file is downloaded with OkHttp. The download runs asynchronously, and its callback thread writes
 * the body into the app's files directory. It then reports through the DownloadListener methods,
 * which close the loading dialog and move to the UI thread to show a toast or hand the file to the
 * PDFView. Lifecycle events and the back button are reported through WebSocketService.sendMessage.
 */
package com.aldetia.artplatform.ui.home;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.exam.WebSocketService;
import com.aldetia.artplatform.ui.utils.DownloadListener;
import com.aldetia.artplatform.ui.utils.LoadDialogUtils;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainPDFActivity extends AppCompatActivity implements DownloadListener {

    private PDFView pdfView;
    private String url;
    /**
     * Loading dialog created by downloadFile. It stays null on the cached path, which is why the
     * error handler in onCreate checks it before closing.
     */
    private Dialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebSocketService.sendMessage(WebSocketService.HEART, "MainPDFActivity onCreate", null, -1);
        setContentView(R.layout.activity_pdf);
        pdfView = findViewById(R.id.pdfView);
        url = getIntent().getStringExtra("url");

        System.out.println("------------url is " + url);

        if (null != url) {
            try {
                // The file name is the text after the last '/', e.g. "a/b/guide.pdf" gives
                // "guide.pdf". With no '/', lastIndexOf returns -1, so the whole string is used.
                String fileName = url.substring(url.lastIndexOf("/") + 1);

                if(Tools.fileIsExists(URLUtils.SAVEPATH + "/" + fileName)) {
                    File file = new File(URLUtils.SAVEPATH, fileName);
                    displayFromFile(file);
                } else {
                    downloadFile(url);
                }
            } catch (Exception e) {
                // Any exception while resolving or starting the open ends here with a failure
                // toast, for example an invalid url rejected by OkHttp's request builder.
                Log.e("DOWNLOAD", "open failed", e);
                if (mDialog != null) LoadDialogUtils.closeDialog(mDialog);
                Tools.showToast(this, "下载失败");
            }
        } else {
            // Without a url extra nothing is loaded and only a notice is shown.
            Tools.showToast(this, "暂无新手引导");
        }

    }

    /**
     * Starts an asynchronous GET. The method returns at once, and the result arrives on an OkHttp
     * worker thread, not the UI thread.
     */
    public void downloadFile(final String url) {

        mDialog = LoadDialogUtils.createLoadingDialog(this, "");

        Log.i("DOWNLOAD","startTime="+System.currentTimeMillis());
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.i("DOWNLOAD","download failed");
                onDownloadFailed();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;

                // 储存下载文件的目录
                String savePath = getBaseContext().getFilesDir().getPath();
                System.out.println("savePath is " + savePath);
                File file = null;
                try {
                    // A non-2xx status counts as a failure. The response is closed because its
                    // body will not be read, and nothing is written to disk.
                    if (!response.isSuccessful()) {
                        response.close();
                        onDownloadFailed();
                        return;
                    }
                    is = response.body().byteStream();
                    response.body().contentLength();
                    String fileName = url.substring(url.lastIndexOf("/") + 1);
                    file = new File(savePath, fileName);
                    fos = new FileOutputStream(file);
                    // Copies in chunks of up to 2048 bytes. read returns -1 at end of stream, and
                    // only the len bytes actually read are written.
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    // Success is reported only after the whole body has been copied and flushed.
                    fos.flush();
                    // 下载完成
                    onDownloadSuccess();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A partially written file is deleted before the failure is reported.
                    if (file != null) file.delete();
                    onDownloadFailed();
                } finally {
                    // Each stream is closed in its own try, so a failure closing one still lets
                    // the other close.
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
                }
            }

        });
    }

    @Override
    public void onDownloading(int progress) {

    }

    /**
     * Runs on the OkHttp callback thread, so the toast is posted to the UI thread with
     * runOnUiThread.
     */
    @Override
    public void onDownloadFailed() {
        LoadDialogUtils.closeDialog(mDialog);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Tools.showToast(MainPDFActivity.this, "下载失败");
            }
        });
    }

    @Override
    public void onDownloadSuccess() {
        LoadDialogUtils.closeDialog(mDialog);
        // The file is rebuilt from url and URLUtils.SAVEPATH with the same last-segment rule as
        // onCreate. The PDFView work is posted to the UI thread.
        File file = new File(URLUtils.SAVEPATH, url.substring(url.lastIndexOf("/") + 1));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayFromFile(file);
            }
        });
    }

    /**
     * Loads the file into the view with swipe paging enabled. Exceptions thrown while setting up
     * the load are caught here and not reported.
     */
    private void displayFromFile(File file) {
        try {

             pdfView.fromFile(file)
                     .enableSwipe(true)
                     .load();

        } catch (Exception e) {

        }

    }

    @Override
    public void finish() {
        WebSocketService.sendMessage(WebSocketService.HEART, "MainPDFActivity finish", null, -1);
        super.finish();
    }

    @Override
    protected void onPause() {
        WebSocketService.sendMessage(WebSocketService.HEART, "MainPDFActivity onPause", null, -1);
        super.onPause();
    }

    /**
     * The View parameter matches the signature a layout onClick attribute needs. The tap is
     * reported before the activity closes.
     */
    public void backBtnClicked(View view){
        WebSocketService.sendMessage(WebSocketService.HEART, "MainPDFActivity backBtn OnClick", null, -1);
        finish();
    }
}
