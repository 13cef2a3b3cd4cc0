/*
 * Shows the list of pre-exam tasks for the exam held by MyApplication, loading the task definition
 * JSON from local storage or downloading it first. onStart restores the persisted exam, then
 * either calls init directly when the JSON file named after the last segment of the step JSON URL
 * already exists, or calls downloadFile, whose success callback runs init on the UI thread. init
 * parses the file into a StepModel, stores it on the shared exam, persists the exam and fills the
 * ListView. onResume enables the begin button only when a companion ".txt" index has an entry for
 * every step id of every task.
 */
package com.aldetia.artplatform.ui.exam;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.model.StepListModel;
import com.aldetia.artplatform.ui.model.StepModel;
import com.aldetia.artplatform.ui.utils.BaseActivity;
import com.aldetia.artplatform.ui.utils.DownloadListener;
import com.aldetia.artplatform.ui.utils.LoadDialogUtils;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Acts as its own DownloadListener: the OkHttp callbacks in downloadFile call onDownloadSuccess or
 * onDownloadFailed on this instance, and those hop back to the UI thread.
 */
public class MissionListActivity extends BaseActivity implements DownloadListener{

    AppCompatTextView begin_exam_button;

    /**
     * Stays null until init finds a non-null examBeginList, which is why onResume checks it before
     * notifying.
     */
    MissionListAdapter adapter;

    /**
     * Loading dialog created by downloadFile and closed by whichever download callback fires.
     */
    private Dialog mDialog;

    /**
     * Exam type from Tools.getSelectExamType; the value "training", in any case, changes the title
     * in onCreate and the button text in onResume.
     */
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_mission_list);
        // Each lifecycle step sends a HEART-tagged message naming the activity and stage through
        // WebSocketService.
        WebSocketService.sendMessage(WebSocketService.HEART,"MissionActivity onCreate",null, -1);

        type = Tools.getSelectExamType (MissionListActivity.this);
        // equalsIgnoreCase is called on type itself, so the stored type must not be null here.
        if(type.equalsIgnoreCase ("training")){
            TextView mission_title_text = findViewById (R.id.mission_title_text);
            mission_title_text.setText ("考核任务");
        }

    }

    public void init(){
        // The file name is the URL text after its last "/": a URL ending in "/steps/42.json" reads
        // SAVEPATH + "/42.json". With no "/" at all, lastIndexOf gives -1, the +1 makes it 0, and
        // the whole URL is used.
        String jsonStr = Tools.ReadTxtFile(URLUtils.SAVEPATH + "/" + MyApplication.getInstance ().getMyExam ().getStepJsonModel ().getUrl ().substring (MyApplication.getInstance ().getMyExam ().getStepJsonModel ().getUrl ().lastIndexOf ("/") + 1));
        Gson gson = new Gson();
        // The parsed model replaces any StepModel already on the shared exam, and the whole exam,
        // now including it, is serialized with the same Gson and handed to Tools.persistentObject.
        StepModel stepModel = gson.fromJson (jsonStr, StepModel.class);
        MyApplication.getInstance ().getMyExam ().setStepModel (stepModel);

        Tools.persistentObject(MissionListActivity.this,gson.toJson(MyApplication.getInstance().getMyExam()));

        // The list is attached only when the model has a task list; otherwise adapter stays null
        // and the list stays empty.
        if(MyApplication.getInstance ().getMyExam ().getStepModel ().getExamBeginList () != null){
            System.out.println ("--------------step model list size is "+MyApplication.getInstance ().getMyExam ().getStepModel ().getExamBeginList ().size ());
            //考前任务列表适配器
            adapter  = new MissionListAdapter(MissionListActivity.this, R.layout.activity_mission_list_item,MyApplication.getInstance ().getMyExam ().getStepModel ().getExamBeginList ());
            ListView listView = (ListView)findViewById(R.id.mission_list);
            listView.setAdapter(adapter);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        WebSocketService.sendMessage(WebSocketService.HEART,"MissionActivity onStart",null, -1);
        // Runs before the exam is read from MyApplication below.
        Tools.getPersistentObject();
        if (MyApplication.getInstance().getMyExam() != null) {
            if (MyApplication.getInstance ().getMyExam ().getStepJson () != null) {
                Gson gson = new Gson();
                try {
                    //下载考前任务json数据
                    if (!Tools.fileIsExists(URLUtils.SAVEPATH + "/" + MyApplication.getInstance ().getMyExam ().getStepJsonModel ().getUrl ().substring (MyApplication.getInstance ().getMyExam ().getStepJsonModel ().getUrl ().lastIndexOf ("/") + 1))) {
                        // Download path: this returns at once, and init runs later from
                        // onDownloadSuccess after the file is written.
                        downloadFile (MyApplication.getInstance ().getMyExam ().getStepJsonModel ().getUrl ());
                    }else{
                        // File already present, so the model is parsed and the list built
                        // synchronously, before onResume runs its button check.
                        init();
                    }
                }catch (Exception e){
                    // Any exception here, including a Gson parse error thrown inside init, ends in
                    // a failure toast instead of a crash.
                    e.printStackTrace();
                    Tools.showToast(MissionListActivity.this, "加载失败");
                }
            } else {
                Tools.showToast(MissionListActivity.this, "暂无考前任务");
            }
        }else{
            WebSocketService.sendMessage(WebSocketService.HEART,"MyApplication.getInstance().getMyExam() is null",null,-1);
            // Without an exam there is nothing to list, so the activity finishes; backBtnClicked
            // never reads its View, so null is fine.
            backBtnClicked(null);
        }
    }

    /**
     * Shows a loading dialog and fetches path on an OkHttp worker thread. The body is written to
     * the app files directory under the last path segment, and the listener callbacks are invoked
     * from that worker thread, a failed request included.
     */
    public void downloadFile(final String path){
        // Assigned before the request is enqueued, because either callback may close it.
        mDialog = LoadDialogUtils.createLoadingDialog(this,"");
        Log.i("DOWNLOAD", "startTime=" + System.currentTimeMillis());
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(path)
                .build();
        client.newCall(request).enqueue(new Callback() {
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
                String savePath = getBaseContext().getFilesDir().getPath();
                System.out.println("savePath is "+savePath);
                File file = null;
                try {
                    // Non-2xx status: the response is closed because its body is never read, and
                    // no file is created.
                    if (!response.isSuccessful()) {
                        response.close();
                        onDownloadFailed();
                        return;
                    }
                    is = response.body().byteStream();
                    response.body().contentLength();
                    file = new File(savePath, path.substring (path.lastIndexOf ("/")+1));
                    fos = new FileOutputStream(file);
                    // Copies up to 2048 bytes at a time until read returns -1 at end of stream.
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                    }
                    fos.flush();
                    // Reported only after the whole body is written and flushed, so init sees a
                    // complete file.
                    onDownloadSuccess();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A partly written file would pass the exists check later, so it is removed.
                    if (file != null) file.delete();
                    onDownloadFailed();
                } finally {
                    // Both streams are closed whether the copy succeeded or not; close errors are
                    // ignored because the outcome has already been reported.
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
        // Called from the OkHttp worker thread, so dialog and toast work is moved to the UI
        // thread.
        runOnUiThread (new Runnable () {
            @Override
            public void run() {
                LoadDialogUtils.closeDialog(mDialog);
                Tools.showToast(MissionListActivity.this,"下载失败");
            }
        });
    }

    @Override
    public void onDownloadSuccess() {
        runOnUiThread (new Runnable () {
            @Override
            public void run() {
                LoadDialogUtils.closeDialog(mDialog);
                // init must run here on the UI thread because it sets the ListView adapter.
                init();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        WebSocketService.sendMessage(WebSocketService.HEART,"MissionActivity onResume",null, -1);
        Tools.checkTokenExpiry(MissionListActivity.this);

        // Re-read on every resume, so the button text follows the currently selected type.
        type = Tools.getSelectExamType (MissionListActivity.this);
        begin_exam_button = findViewById(R.id.begin_exam_button);
        if(type.equalsIgnoreCase ("training")){
            begin_exam_button.setText ("完成");
        }

        // The index file is the step JSON name plus ".txt", e.g. "42.json.txt"; when it is absent
        // the button is disabled and grayed in the else branch.
        if(Tools.fileIsExists(URLUtils.SAVEPATH + "/" +MyApplication.getInstance ().getMyExam ().getStepJsonModel ().getUrl ().substring (MyApplication.getInstance ().getMyExam ().getStepJsonModel ().getUrl ().lastIndexOf ("/") + 1)+".txt")){
            boolean lackImg = false;
            //获取本地数据并显示
            String jsonStr = Tools.ReadTxtFile(URLUtils.SAVEPATH + "/" +MyApplication.getInstance ().getMyExam ().getStepJsonModel ().getUrl ().substring (MyApplication.getInstance ().getMyExam ().getStepJsonModel ().getUrl ().lastIndexOf ("/") + 1)+".txt");
            Gson gson = new Gson();
            // Parsed into a raw Map; only its keys matter, and Gson reads JSON object keys as
            // strings, so ids are compared as text.
            Map imgMap = gson.fromJson (jsonStr, Map.class);

            //判断本地图片是否下载完全
            for(int i=0;MyApplication.getInstance ().getMyExam ().getStepModel ().getExamBeginList () != null && i<MyApplication.getInstance ().getMyExam ().getStepModel ().getExamBeginList ().size ();i++){
                StepModel.examBeginListModel examBeginListModel = (StepModel.examBeginListModel) MyApplication.getInstance ().getMyExam ().getStepModel ().getExamBeginList ().get(i);
                System.out.println ("----------------------examBeginListModel is "+examBeginListModel.toString ());
                List stepListModels = examBeginListModel.getStepList ();
                for(int j=0;j<stepListModels.size ();j++){
                    // getId() + "" gives the id's string form to match the map keys. The loops do
                    // not stop at a miss: for steps 3 and 7 with keys {"3"}, id 7 is missing and
                    // the button is disabled.
                    if(!imgMap.containsKey(((StepListModel) stepListModels.get(j)).getId ()+"")){
                        lackImg = true;
                    }
                }
            }

            if(lackImg){
                begin_exam_button.setEnabled (false);
                begin_exam_button.setBackground (Tools.getThemeDrawable (this, R.attr.examListGrayButton));
                begin_exam_button.setTextColor (getResources ().getColor (R.color.black));
            }else{
                begin_exam_button.setBackground (getResources ().getDrawable (R.drawable.gold_button_shape));
                begin_exam_button.setEnabled (true);
                begin_exam_button.setTextColor (getResources ().getColor (R.color.white));
            }
        }else{
            begin_exam_button.setEnabled (false);
            begin_exam_button.setBackground (Tools.getThemeDrawable (this, R.attr.examListGrayButton));
            begin_exam_button.setTextColor (getResources ().getColor (R.color.black));
        }

        // onResume already runs on the UI thread, so runOnUiThread executes this at once; it
        // redraws the rows from the adapter's current list.
        runOnUiThread (new Runnable () {
            @Override
            public void run() {
                System.out.println ("-----------------------notifyDataSetChanged");
                if(adapter!=null){
                    adapter.notifyDataSetChanged ();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        WebSocketService.sendMessage(WebSocketService.HEART,"MissionActivity onPause",null, -1);
        super.onPause();
    }

    /**
     * Also called from onStart with a null View, since the argument is not used.
     */
    public void backBtnClicked(View v) {
        WebSocketService.sendMessage(WebSocketService.HEART,"MissionActivity backBtn OnClick",null, -1);
        this.finish();
    }
}
