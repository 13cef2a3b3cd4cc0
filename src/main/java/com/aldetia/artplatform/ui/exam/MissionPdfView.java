/*
 * Builds one PDF reading step: it inflates a PDFView into the supplied content layout and a single
 * confirm button into the supplied button layout, then keeps the button disabled for the step's
 * read time. The PDF named by the step's URL is shown from URLUtils.SAVEPATH when present there,
 * otherwise it is downloaded there first. The Timer and the download callbacks run off the UI
 * thread and report back through the handler, which updates the countdown text, cancels the timer
 * and shows failure toasts. Nothing is built until initView is called after construction.
 */
package com.aldetia.artplatform.ui.exam;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.model.StepListModel;
import com.aldetia.artplatform.ui.utils.DownloadListener;
import com.aldetia.artplatform.ui.utils.LoadDialogUtils;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds no drawing of its own; its work is inflating views into the two layouts passed to the
 * constructor.
 */
public class MissionPdfView extends View implements DownloadListener{

    private Context context;

    private View missionView;

    private StepListModel stepListModel;

    private AppCompatTextView test_button;

    private RelativeLayout mission_layout;

    private RelativeLayout mission_btn_layout;

    private PDFView pdfView;

    /**
     * Seconds left before the button enables; reset from getReadSec in initView.
     */
    private int countDown = 6;

    /**
     * Created in initView before scheduling, because the last tick cancels it through this field.
     */
    private Timer countDowntimer;

    private Dialog mDialog;

    /**
     * Made with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs this object, and tick and failure messages are handled there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage( Message msg) {
            switch (msg.what) {
                case 1:{
                    // With getReadSec 5, countDown starts at 6; ticks at 0, 1, 2, 3 and 4 s show 5
                    // down to 1, and the tick at 5 s reaches 0, so the button enables after the
                    // read time.
                    countDown -= 1;
                    // The button stays disabled while countDown is at least 1. Once it reaches 0
                    // the button is enabled and the countdown timer is cancelled.
                    if(countDown >= 1){
                        test_button.setText ("("+countDown+") 我已同意并阅读");
                    }else{
                        test_button.setText ("我已同意并阅读");
                        test_button.setEnabled (true);
                        countDowntimer.cancel();
                    }
                    break;
                }

                // Sent by onDownloadFailed, so the toast is shown on the handler's thread rather
                // than the OkHttp worker.
                case 2:{
                    Tools.showToast(context, "下载失败");
                    break;
                }
            }
        }
    };

    /**
     * Only stores its arguments; callers must call initView to build anything.
     */
    public MissionPdfView(Context context, StepListModel stepListModel, RelativeLayout mission_layout,RelativeLayout mission_btn_layout) {
        super(context);
        this.context = context;
        this.stepListModel = stepListModel;
        this.mission_layout = mission_layout;
        this.mission_btn_layout = mission_btn_layout;
    }

    public void initView(){
        missionView = LayoutInflater.from(context).inflate(R.layout.view_mission_pdf, null);
        pdfView = missionView.findViewById (R.id.pdfView);

        // The PDFView is sized to the full display width and height.
        ViewGroup.LayoutParams params_i = pdfView.getLayoutParams ();
        params_i.height = Tools.getDisplayMetrics (context).heightPixels;
        params_i.width = Tools.getDisplayMetrics (context).widthPixels;
        pdfView.setLayoutParams (params_i);

        String path = stepListModel.getStepMsg();
        // Same naming as downloadFile: the text after the last "/" of getStepMsg, under SAVEPATH.
        if(!Tools.fileIsExists(URLUtils.SAVEPATH + "/" + path.substring(path.lastIndexOf("/")+1))){
            // pdfView is already assigned at this point, which the success callback needs when it
            // displays the file.
            downloadFile(stepListModel.getStepMsg ());
        }else{
            displayFromFile(new File(URLUtils.SAVEPATH, path.substring (path.lastIndexOf ("/")+1)));
        }

        mission_layout.addView(missionView);

        //设置按钮
        View mission_btn_one =  LayoutInflater.from(context).inflate(R.layout.view_test_btn_one, null);
        mission_btn_layout.addView(mission_btn_one);
        // The +1 offsets the first tick, which fires at once because the schedule delay is 0.
        countDown = stepListModel.getReadSec () + 1;
        test_button = mission_btn_one.findViewById(R.id.test_button);
        test_button.setText ("("+countDown+") 我已同意并阅读");

        test_button.setEnabled (false);
        test_button.setBackground (Tools.getThemeDrawable (context, R.attr.missionPdfButton));
        countDowntimer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        };
        // Fires every 1000 ms on the Timer's own thread; the handler moves each tick onto its
        // looper.
        countDowntimer.schedule(task, 0, 1000);
    }

    /**
     * Saves to URLUtils.SAVEPATH, the same directory initView checks, so later views load the
     * cached copy. Callbacks run on an OkHttp worker thread; a failed request, an error status or
     * a broken transfer ends in onDownloadFailed, and a partly written file is removed.
     */
    public void downloadFile(final String path){
        mDialog = LoadDialogUtils.createLoadingDialog(context,"");
        Log.i("DOWNLOAD", "startTime=" + System.currentTimeMillis());
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(path)
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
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
                String savePath = URLUtils.SAVEPATH;
                System.out.println("savePath is "+savePath);
                File file = null;
                try {
                    // Error status: nothing is written and only the failure path runs.
                    if (!response.isSuccessful()) {
                        response.close();
                        onDownloadFailed();
                        return;
                    }
                    is = response.body().byteStream();
                    response.body().contentLength();
                    file = new File(savePath, path.substring (path.lastIndexOf ("/")+1));
                    fos = new FileOutputStream(file);
                    // Copies up to 2048 bytes at a time until end of stream.
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    fos.flush();
                    onDownloadSuccess();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (file != null) file.delete();
                    onDownloadFailed();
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

                }
            }
        });
    }

    @Override
    public void onDownloading(int progress) {

    }

    @Override
    public void onDownloadFailed() {
        // Closes the dialog on the calling thread, then hands the toast to the handler.
        LoadDialogUtils.closeDialog(mDialog);
        Message message = new Message();
        message.what = 2;
        handler.sendMessage(message);
    }

    /**
     * Runs on the OkHttp worker thread, so the PDF is shown through the handler.
     */
    @Override
    public void onDownloadSuccess() {
        LoadDialogUtils.closeDialog(mDialog);
        final String path = stepListModel.getStepMsg();
        handler.post(new Runnable() {
            @Override
            public void run() {
                displayFromFile(new File(URLUtils.SAVEPATH, path.substring (path.lastIndexOf ("/")+1)));
            }
        });
    }

    //获取本地存储的PDF文件并显示
    private void displayFromFile(File file) {
        // Swipe and double-tap are enabled; exceptions thrown while setting up the load are caught
        // and dropped.
        try{
            pdfView.fromFile(file)
                    .enableSwipe(true)
                    .enableDoubletap(true)
                    .load();
            System.out.println("---------------pdfView height is "+pdfView.getHeight ());
        }catch (Exception e){

        }
    }
}
