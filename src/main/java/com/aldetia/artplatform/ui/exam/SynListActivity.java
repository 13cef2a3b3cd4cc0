/*
 * Lets an exam taker move answers between devices through the server, in both directions. On start
 * it fetches the server's sync records and lists them; the list rows call back into synOnClick.
 * Pressing the sync button posts handler message 3: stored answers are merged with the decrypted
 * shuffled paper, turned into an upload JSON file, and then sent to object storage with temporary
 * credentials, first the answer file and then the paper file. After that eventAdd reports both
 * URLs. Picking a record downloads its answer and paper files one after another and replaces the
 * local answers with the downloaded ones. The progress-dialog views, the upload counters and URLs,
 * and downloadAnswerFileName are shared between these steps, so createProgressDialog must run
 * before any transfer callback touches the dialog.
 */
package com.aldetia.artplatform.ui.exam;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.model.ExamModel;
import com.aldetia.artplatform.ui.model.GroupListModel;
import com.aldetia.artplatform.ui.model.QuestionListModel;
import com.aldetia.artplatform.ui.model.StatusModel;
import com.aldetia.artplatform.ui.model.StepModel;
import com.aldetia.artplatform.ui.model.SynModel;
import com.aldetia.artplatform.ui.newexam.NewExam;
import com.aldetia.artplatform.ui.result.CancelOrderResult;
import com.aldetia.artplatform.ui.result.StsInfoResult;
import com.aldetia.artplatform.ui.result.SynListResult;
import com.aldetia.artplatform.ui.utils.BaseActivity;
import com.aldetia.artplatform.ui.utils.CustomGsonConverterFactory;
import com.aldetia.artplatform.ui.utils.DateTools;
import com.aldetia.artplatform.ui.utils.DownloadListener;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.LoadDialogUtils;
import com.aldetia.artplatform.ui.utils.PostRequest_Interface;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.CompleteMultipartUploadResult;
import com.alibaba.sdk.android.oss.model.MultipartUploadRequest;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;

/**
 * Implements DownloadListener so downloadFile can report progress, failure and success, and
 * SynCallback so SynListAdapter rows can hand a chosen record to synOnClick.
 */
public class SynListActivity extends BaseActivity implements DownloadListener,SynCallback {

    AppCompatTextView begin_exam_button;

    private String type;
    ListView syn_list;
    /**
     * Dialog built by createProgressDialog; every result button (download failed, download done,
     * upload failed, upload done) closes it with cancel().
     */
    Dialog loadingDialog;
    /**
     * The progress views stay null until createProgressDialog assigns them, and the download,
     * upload and handler callbacks all dereference them.
     */
    ProgressBar progressBar;
    AppCompatTextView progressBar_finish_button;
    TextView progressBar_text;
    TextView progress_file_size;
    TextView alert_Title_text;
    /**
     * Last path segment of the chosen record's answer URL, which onDownloadSuccess reads back from
     * SAVEPATH; reset to null in synOnClick and left null when the record has no answer URL.
     */
    private String downloadAnswerFileName;
    /**
     * Public URL of the uploaded answer file; set by uploadFile before its upload starts and sent
     * as fileUrl by eventAdd.
     */
    String uploadAnswerUrl;
    /**
     * Count of answers that were stored locally when sortData started; totalNum is the count after
     * unanswered questions are padded in. eventAdd reports both.
     */
    int answerNum=0;
    int totalNum=0;
    /**
     * Stays empty until uploadShuffleFile sets it; eventAdd sends it as paperUrl.
     */
    String uploadPaperUrl="";
    //上传时各题型答案所在的字段（题型，字段）
    private static final String[] SYN_FIELDS={"10","selectIds","11","selectIds","12","selectIds","20","writeImgUrl","30","singAudioUrl","40","textVideoUrl","50","fillBlankVal","60","rhythmBeatVal","61","rhythmSingAudioUrl","70","drawImgUrl","80","answer","130","declaimUrl","150","beatVal","170","dragVal"};
    /**
     * Sets up the screen: the sync button routes through handler message 3, so the check for
     * stored answers and the upload start run in the handler, and answerList loads the sync
     * records.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syn_list);
        WebSocketService.sendMessage(WebSocketService.HEART,"SynListActivity onCreate",null,-1);
        RelativeLayout syn_exam_button=findViewById(R.id.syn_exam_button);
        syn_exam_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message message =new Message();
                message= new Message();
                // Message 3 is the sync request; the handler checks for stored answers before it
                // creates the dialog and calls sortData.
                message.what=3;
                handler.sendMessage(message);
            }
        });
        // Shows the loading dialog (mDialog) and fills syn_list when the server answers.
        answerList();
    }
    /**
     * Reads the step file from SAVEPATH, named by the last segment of the step model URL (for
     * example ".../a/step.json" gives SAVEPATH + "/step.json"), parses it into a StepModel and
     * attaches it to the current exam. It then persists the whole exam and, when the model has an
     * exam-begin list, shows it in mission_list.
     */
    public void init(){
        String allContent= Tools.ReadTxtFile(URLUtils.SAVEPATH+"/"+ MyApplication.getInstance().getMyExam().getStepJsonModel().getUrl().substring(MyApplication.getInstance().getMyExam().getStepJsonModel().getUrl().lastIndexOf("/")+1));
        Gson gson=new Gson();
        StepModel stepModel=gson.fromJson(allContent,StepModel.class);
        MyApplication.getInstance().getMyExam().setStepModel(stepModel);
        // Persisting after setStepModel means the stored JSON copy of the exam already carries the
        // parsed step model.
        Tools.persistentObject(this,new Gson().toJson(MyApplication.getInstance().getMyExam()));
        // A step file without an exam-begin list leaves mission_list without an adapter.
        if(MyApplication.getInstance().getMyExam().getStepModel().getExamBeginList()!=null){
            System.out.println("--------------step model list size is "+MyApplication.getInstance().getMyExam().getStepModel().getExamBeginList().size());
            MissionListAdapter missionListAdapter=new MissionListAdapter(SynListActivity.this,R.layout.activity_mission_list_item,MyApplication.getInstance().getMyExam().getStepModel().getExamBeginList());
            ListView mission_list=findViewById(R.id.mission_list);
            mission_list.setAdapter(missionListAdapter);
        }
    }
    /**
     * Sends a heartbeat to the socket service each time the activity becomes visible, then calls
     * Tools.getPersistentObject.
     */
    @Override
    protected void onStart() {
        super.onStart();
        WebSocketService.sendMessage(WebSocketService.HEART,"SynListActivity onStart",null,-1);
        Tools.getPersistentObject();
    }
    /**
     * Downloads the URLs one at a time, always taking the head of the list. When a file has been
     * written completely, the head is removed and the method calls itself with what is left, so
     * the caller's list is used up. onDownloadSuccess runs once the list is empty, and an empty
     * list goes there at once. Any failure calls onDownloadFailed, and the URLs after it are never
     * fetched.
     */
    public void downloadFile(List urlList){
        if(urlList.size()>0){
            // The list is raw, so its head has to be cast; a non-String element would throw here,
            // on the calling thread.
            final String finalUrl= (String) urlList.get(0);
            Log.i("DOWNLOAD","startTime="+System.currentTimeMillis());
            OkHttpClient okHttpClient = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(finalUrl)
                    .build();
            Call call = okHttpClient.newCall(request);
            // OkHttp runs these callbacks on its own background thread, so the UI work in the
            // listener methods is posted with runOnUiThread.
            call.enqueue(new okhttp3.Callback() {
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
                    // Keeps the server's file name, for example ".../answer_1000.txt" is saved as
                    // answer_1000.txt.
                    String fileName=finalUrl.substring(finalUrl.lastIndexOf("/")+1);
                    // Any URL whose text contains "json" anywhere is handled as the shuffled
                    // paper. It is saved in the exam's directory under the fixed name
                    // content_shuffle.json, where uploadShuffleFile reads the paper from. Both the
                    // old content_shuffle.json and content_shuffle_1.json are deleted first.
                    if(finalUrl.contains("json")){
                        savePath = savePath+"/"+ MyApplication.getInstance().getMyExam().getDir();
                        fileName="content_shuffle.json";
                        Tools.deleteFile(savePath + "/content_shuffle.json");
                        Tools.deleteFile(savePath + "/content_shuffle_1.json");
                    }
                    System.out.println("savePath is "+savePath);
                    try {
                            // A non-2xx reply is thrown into the catch below, so it reaches
                            // onDownloadFailed before any file is created.
                            if(!response.isSuccessful()){
                                throw new IOException("HTTP "+response.code());
                            }
                            is = response.body().byteStream();
                            // contentLength is -1 when the server sends no length, and the
                            // progress line below then reports 0 for the whole file.
                            long total = response.body().contentLength();
                            File file = new File(savePath, fileName);
                            fos = new FileOutputStream(file);
                            long sum = 0;
                            while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                            sum += len;
                            // Percentage of bytes received, for example sum 1024 of total 4096
                            // gives 25.
                            int progress = total > 0 ? (int) (sum * 1.0f / total * 100) : 0;
                            // 下载中
                            onDownloading(progress);
                        }
                        fos.flush();
                        // 下载完成
                        urlList.remove(0);
                        if(urlList.size()>0){
                            downloadFile(urlList);
                        }else{
                            onDownloadSuccess();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        onDownloadFailed();
                    } finally {
                            // Errors while closing are ignored, so the result already reported
                            // does not change.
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
        }else{
            // With nothing to download, success is reported at once; onDownloadSuccess then finds
            // no answer file name and shows the failure UI instead.
            onDownloadSuccess();
        }
    }

    /**
     * Called from the download thread for each 2048-byte chunk with a percentage from 0 to 100.
     */
    @Override
    public void onDownloading(int progress) {
        progressBar.setProgress(progress);

    }

    /**
     * Resets the bar and text to 0 and shows the failed title. It enables the gold button, and
     * that button only closes the dialog, so the user stays on the list and can pick a record
     * again.
     */
    @Override
    public void onDownloadFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setMax(100);
                progressBar.setProgress(0);
                progressBar_text.setText("0%");
                alert_Title_text.setText("下载失败");
                progressBar_finish_button.setEnabled(true);
                progressBar_finish_button.setBackground(SynListActivity.this.getDrawable(R.drawable.gold_button_shape));
                progressBar_finish_button.setText("确认");
                progressBar_finish_button.setTextColor(getResources().getColor(R.color.white));
                progressBar_finish_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadingDialog.cancel();
                    }
                });
            }
        });
    }

    /**
     * Runs on the UI thread after the last file has arrived. It closes the list-loading dialog,
     * runs SynMissionFile initialisation, parses the answer file into a SynModel and replaces the
     * local answers for this exam with the downloaded ones. It then records the downloaded start
     * time and switches the dialog to its finished state, whose button also finishes the activity.
     */
    @Override
    public void onDownloadSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoadDialogUtils.closeDialog(mDialog);
                new SynMissionFile().initSynMissionFile(SynListActivity.this);
                // The answer file is read from SAVEPATH under the name taken from its URL in
                // synOnClick.
                String allContent=Tools.ReadTxtFile(URLUtils.SAVEPATH+"/"+downloadAnswerFileName);
                Gson gson =new Gson();
                SynModel synModel=gson.fromJson(allContent,SynModel.class);
                // With no answer file name or nothing parsed, the failure UI is shown and the
                // stored answers and exam time are left untouched.
                if(downloadAnswerFileName==null||synModel==null){
                    onDownloadFailed();
                    return;
                }
                // The stored answers for this exam, keyed by the exam model's bId and the exam id,
                // are deleted before the insert loop, so the downloaded set replaces the local one
                // instead of merging with it.
                Tools.deleteAnswers(SynListActivity.this,""+MyApplication.getInstance().getMyExam().getExamModel().getbId(),""+MyApplication.getInstance().getMyExam().getId());
                // The downloaded start date text is turned into epoch milliseconds and stored as
                // the exam time; sortData later reads it back for startDateVal and userPaperUuid.
                long startTime = DateTools.stringToLong(synModel.getStartDateVal(),"yyyy-MM-dd HH:mm:ss");
                Tools.insertExamTime(SynListActivity.this,""+MyApplication.getInstance().getMyExam().getPaperId(),""+MyApplication.getInstance().getMyExam().getId(),""+startTime);
                try {
                    // jsonData is a JSON array held as a string, one object per question, in the
                    // same shape sortData builds for upload.
                    JSONArray jsonArray=new JSONArray(synModel.getJsonData());
                    System.out.println("-----------------------jsonArray is "+jsonArray.length());
                    for (int i=0;i<jsonArray.length();i++){
                        JSONObject jobject=jsonArray.getJSONObject(i);
                        String type=jobject.getString("questionType");
                        String selectVal="";
                        // SYN_FIELDS is walked in pairs, a type code at an even index and its
                        // answer field just after it. For example type "30" matches index 8, so
                        // the value comes from "singAudioUrl". Types missing from the table (91,
                        // 140, 160) start from an empty value and are filled by the branches
                        // below.
                        for(int j=0;j<SYN_FIELDS.length;j+=2){
                            if(type.equalsIgnoreCase(SYN_FIELDS[j])){
                                selectVal=jobject.optString(SYN_FIELDS[j+1]);
                            }
                        }
                        // Example: sortData uploads local beats "1000,1250,1500" as "250,500,";
                        // here that becomes "0,250,500,", which keeps the offsets but not the
                        // absolute times.
                        if(type.equalsIgnoreCase("60")&&!selectVal.trim().equalsIgnoreCase("")){
                            //上传的节奏点是相对第一拍的偏移，补回第一拍
                            selectVal="0,"+selectVal;
                        }else if(type.equalsIgnoreCase("140")&&!(jobject.optString("guideImgUrl")+jobject.optString("guideCode")+jobject.optString("guidePage")).trim().equalsIgnoreCase("")){
                            // Joins the three guide fields with "@@@" and writes a blank field as
                            // the text "null", the form sortData splits on upload. For example url
                            // "u", code "", page "3" give "u@@@null@@@3". This branch runs only
                            // when at least one field is non-blank.
                            for(String key:new String[]{"guideImgUrl","guideCode","guidePage"}){
                                selectVal+=(selectVal.equalsIgnoreCase("")?"":"@@@")+(jobject.optString(key).trim().equalsIgnoreCase("")?"null":jobject.optString(key));
                            }
                        }else if(type.equalsIgnoreCase("160")&&jobject.optJSONArray("surveyVal")!=null){
                            JSONArray surveyVal=jobject.getJSONArray("surveyVal");
                            // Joins survey entries with "##@@##", each written as
                            // selectId#@#remark. For example [{1,"a"},{2,""}] gives
                            // "1#@#a##@@##2#@#", which sortData splits back into the same two
                            // maps.
                            for(int j=0;j<surveyVal.length();j++){
                                selectVal+=(j>0?"##@@##":"")+surveyVal.getJSONObject(j).optString("selectId")+"#@#"+surveyVal.getJSONObject(j).optString("remark");
                            }
                        }else if(type.equalsIgnoreCase("91")){
                            String connectVal=""+jobject.optString("connectVal");
                            if(!connectVal.trim().equalsIgnoreCase("")){
                                //每条连线存为一对 selectId/answerId，与 MultipleMatchExam 保存的格式一致
                                JSONArray left=new JSONObject(connectVal).optJSONArray("left");
                                JSONArray pairs=new JSONArray();
                                // Expands each left item's comma-separated answerIds into one pair
                                // per id; for example selectId 3 with answerIds "5,7" gives
                                // [{"selectId":3,"answerId":5},{"selectId":3,"answerId":7}]. Blank
                                // ids are skipped.
                                for(int j=0;left!=null&&j<left.length();j++){
                                    for(String answerId:left.getJSONObject(j).optString("answerIds").split(",")){
                                        if(!answerId.trim().equalsIgnoreCase("")){
                                            pairs.put(new JSONObject().put("selectId",left.getJSONObject(j).getInt("selectId")).put("answerId",Integer.parseInt(answerId.trim())));
                                        }
                                    }
                                }
                                // A connection value with no usable pairs is stored as empty, so
                                // it inserts nothing unless a play count is present.
                                selectVal=pairs.length()>0?pairs.toString():"";
                            }
                            System.out.println("----------------connectVal is "+connectVal);
                        }
                        // A question is inserted only when its answer or one of its play counts is
                        // non-blank; questions with none of these get no stored row.
                        if(!(selectVal+jobject.optString("soundPlayCount")+jobject.optString("videoPlayCount")).trim().equalsIgnoreCase("")){
                            Tools.insertAnswer(
                                    SynListActivity.this,
                                    ""+MyApplication.getInstance().getMyExam().getPaperId(),
                                    jobject.getString("groupId"),
                                    jobject.getString("paperQuestionId"),
                                    ""+MyApplication.getInstance().getMyExam().getId(),
                                    jobject.getString("questionId"),
                                    jobject.getString("questionVer"),
                                    jobject.getString("questionType"),
                                    "-1",
                                    selectVal
                            );
                            // Play counts are written as separate updates, after the row exists,
                            // and only when the server sent a value.
                            if(!jobject.optString("soundPlayCount").trim().equalsIgnoreCase("")){
                                Tools.updateSoundPlayCountWithExamIdAndTestId(SynListActivity.this,""+MyApplication.getInstance().getMyExam().getPaperId(),jobject.getString("groupId"),jobject.getString("paperQuestionId"),jobject.getString("questionId"),""+MyApplication.getInstance().getMyExam().getId(),jobject.getString("soundPlayCount"));
                            }
                            if(!jobject.optString("videoPlayCount").trim().equalsIgnoreCase("")){
                                Tools.updateVideoPlayCountWithExamIdAndTestId(SynListActivity.this,""+MyApplication.getInstance().getMyExam().getPaperId(),jobject.getString("groupId"),jobject.getString("paperQuestionId"),jobject.getString("questionId"),""+MyApplication.getInstance().getMyExam().getId(),jobject.getString("videoPlayCount"));
                            }
                        }
                    }

                }catch (JSONException e){
                    e.printStackTrace();
                }
                // The bar is forced to 100% here because the chunk progress only covered each file
                // on its own.
                progressBar.setMax(100);
                progressBar.setProgress(100);
                progressBar_text.setText("100%");
                alert_Title_text.setText("下载完成");
                progressBar_finish_button.setEnabled(true);
                progressBar_finish_button.setBackground(SynListActivity.this.getDrawable(R.drawable.gold_button_shape));
                progressBar_finish_button.setTextColor(getResources().getColor(R.color.white));
                progressBar_finish_button.setText("进入考试");
                progressBar_finish_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadingDialog.cancel();
                        finish();
                    }
                });
            }
        });
    }
    /**
     * Builds the upload payload on the UI thread. It reads the stored answers and decrypts the
     * shuffled paper. It then walks all questions, adds a blank entry for each unanswered one and
     * turns every entry into a map keyed by its type's answer field. It writes the wrapped JSON to
     * a local file named by the exam id and asks for storage credentials.
     */
    public void sortData(Context context){

        //获取到所有的答案数据
        ArrayList<StatusModel> allAnswers = Tools.selectWithExamId(context,""+MyApplication.getInstance().getMyExam().getPaperId(),""+MyApplication.getInstance().getMyExam().getId());
        // Counted before padding; totalNum below counts the padded list.
        answerNum= allAnswers.size();
        String fileUrl=MyApplication.getInstance().getMyExam().getFormalExamPaperUrl();
        // The paper's folder name is the URL's file name up to the first dot, for example
        // ".../paper_12.zip" reads SAVEPATH/paper_12/content_shuffle.json.
        String fileName=fileUrl.substring(fileUrl.lastIndexOf("/")+1);
        String[] fileArr=fileName.split("\\.");
        System.out.println("-----------------------SynListActivity answer size is "+allAnswers.size());
        String path=Tools.ReadTxtFile(URLUtils.SAVEPATH+"/"+fileArr[0]+"/content_shuffle.json");
        // The decryption key is the first 16 hex characters of the MD5 of PaperSecret followed by
        // the paper id.
        String path2=EncryptUtils.decrypt(EncryptUtils.md5(URLUtils.PaperSecret+ MyApplication.getInstance().getMyExam().getPaperId()).substring(0,16),path);
        System.out.println("-----------------------SynListActivity path  is "+path2);
        Gson gson=new Gson();
        ExamModel newExam=gson.fromJson(path2,ExamModel.class);
        new NewExam();
        for(int i=0;i<newExam.getGroupList().size();i++){
            ArrayList<QuestionListModel> questionList= ((GroupListModel) newExam.getGroupList().get(i)).getQuestionList();
            for(int j=0;j<questionList.size();j++){
                QuestionListModel questionListModel=questionList.get(j);
                boolean isFinish=false;
                ArrayList detailsList=new ArrayList();
                // A stored answer matches when both the question id and the bId agree. allAnswers
                // grows as blank entries are added, so later questions are also compared against
                // those entries. Handler case 3 only calls this method when the list is non-empty,
                // so this loop runs at least once.
                for(int k=0;k<allAnswers.size();k++){
                    //题目和答案已存在
                    if(questionListModel.getQuestionId().equalsIgnoreCase(allAnswers.get(k).getQuestionId())&&questionListModel.getbId().equalsIgnoreCase(allAnswers.get(k).getbId())){
                        isFinish=true;
                        Map<String,Object> detailMap=questionListModel.getQuestionDto().getDetailInfo();
                        // For choice types 10, 11 and 12 the options in the order shown are
                        // attached, so the upload can record that order.
                        if(detailMap.get("detailsList")!=null&&(questionListModel.getQuestionDto().getTypeCode().equalsIgnoreCase("10")||questionListModel.getQuestionDto().getTypeCode().equalsIgnoreCase("12")||questionListModel.getQuestionDto().getTypeCode().equalsIgnoreCase("11"))){
                            ArrayList tempDetailList = (ArrayList) detailMap.get("detailsList");
                            allAnswers.get(k).setShuffleAnswer(tempDetailList);
                        }
                        // For type 91 both shuffled columns are attached, and they later become
                        // titleOrderVal.
                        if(detailMap.get("left")!=null&&detailMap.get("right")!=null&&questionListModel.getQuestionDto().getTypeCode().equalsIgnoreCase("91")){
                            System.out.println("----------------(ArrayList) detailMap.get(\"left\") is "+(ArrayList) detailMap.get("left"));
                            allAnswers.get(k).setShuffleAnswerLeft((ArrayList) detailMap.get("left"));
                            allAnswers.get(k).setShuffleAnswerRight((ArrayList) detailMap.get("right"));
                        }
                        break;
                    }else if(k==allAnswers.size()-1){
                        isFinish=false;
                        Map<String,Object> detailMap=questionListModel.getQuestionDto().getDetailInfo();
                        if(detailMap.get("detailsList")!=null&&(questionListModel.getQuestionDto().getTypeCode().equalsIgnoreCase("10")||questionListModel.getQuestionDto().getTypeCode().equalsIgnoreCase("12")||questionListModel.getQuestionDto().getTypeCode().equalsIgnoreCase("11"))){
                            detailsList=(ArrayList) detailMap.get("detailsList");
                        }
                        break;
                    }
                }
                // An unanswered question becomes an entry with an empty answer. Its shuffleAnswer
                // is detailsList, which stays an empty list for non-choice types, so the choice
                // branch below never reads a null list.
                if(!isFinish){
                    StatusModel statusModel=new StatusModel();
                    statusModel.setbId(questionListModel.getbId());
                    statusModel.setQuestionId(questionListModel.getQuestionId());
                    statusModel.setQuestionVer(questionListModel.getQuestionVer());
                    statusModel.setAnswers("");
                    statusModel.setQuestionType(questionListModel.getQuestionDto().getTypeCode());
                    statusModel.setShuffleAnswer(detailsList);
                    allAnswers.add(statusModel);
                }
            }
        }
        totalNum=allAnswers.size();
        ArrayList<Map<String,Object>> uploadList =new ArrayList<>();
        for(int i=0;i<allAnswers.size();i++){
            StatusModel myExam=allAnswers.get(i);
            Map<String,Object> subMap=new HashMap<>();
            subMap.put("paperQuestionId",myExam.getbId());
            subMap.put("questionId",myExam.getQuestionId());
            subMap.put("questionVer",myExam.getQuestionVer());
            subMap.put("questionType",myExam.getQuestionType());
            if(myExam.getSoundPlayCount()==null){
                subMap.put("soundPlayCount","");
            }else{
                subMap.put("soundPlayCount",myExam.getSoundPlayCount());
            }
            if(myExam.getVideoPlayCount()==null){
                subMap.put("videoPlayCount","");
            }else{
                subMap.put("videoPlayCount",myExam.getVideoPlayCount());
            }
            subMap.put("groupId",myExam.getGroupId());
            // selectIds carries the raw stored answer, and titleOrderVal.id lists the shuffled
            // option bIds. Gson reads untyped numbers as Double, so 4.0, 2.0 and 9.0 become "4 2
            // 9" and then "4,2,9".
            if(myExam.getQuestionType().equalsIgnoreCase("10")||myExam.getQuestionType().equalsIgnoreCase("12")||myExam.getQuestionType().equalsIgnoreCase("11")){
                subMap.put("selectIds",myExam.getAnswers());
                String answers="";

                for(int j=0;j<myExam.getShuffleAnswer().size();j++){
                    int bId = (int) ((Double) ((Map) myExam.getShuffleAnswer().get(j)).get("bId")).doubleValue();
                    answers=answers+bId+" ";
                }
                answers=answers.trim();
                answers=answers.replace(" ",",");
                Map<String,Object> fieldObj = new HashMap<>();
                fieldObj.put("id",answers);
                subMap.put("titleOrderVal",fieldObj);
            }else if(myExam.getQuestionType().equalsIgnoreCase("20")){
                subMap.put("writeImgUrl",myExam.getAnswers());
            }else if(myExam.getQuestionType().equalsIgnoreCase("30")){
                subMap.put("singAudioUrl",myExam.getAnswers());
            }else if(myExam.getQuestionType().equalsIgnoreCase("40")){
                subMap.put("textVideoUrl",myExam.getAnswers());
            }else if(myExam.getQuestionType().equalsIgnoreCase("50")){
                // Fill-in answers hold blanks separated by "#@#"; an answer made only of
                // separators and spaces, such as "#@##@#", is sent as an empty string.
                if(myExam.getAnswers()==null||myExam.getAnswers().trim().equalsIgnoreCase("")||myExam.getAnswers().trim().isEmpty()){
                    subMap.put("fillBlankVal","");
                }else{
                    if(myExam.getAnswers().replace("#@#"," ").trim().isEmpty()){
                        subMap.put("fillBlankVal","");
                    }else{
                        subMap.put("fillBlankVal",myExam.getAnswers());
                    }
                }
            }else if(myExam.getQuestionType().equalsIgnoreCase("60")){
                // Stored beats are absolute times and are sent as offsets from the first beat,
                // without the first beat and without negative offsets. For example
                // "1000,1250,1500" gives "250,500,". A single value keeps firstVal at 0 and is
                // sent as it is, so "1200" gives "1200,".
                String rhythmBeatVal=myExam.getAnswers();
                if(rhythmBeatVal==null||rhythmBeatVal.trim().equalsIgnoreCase("")||rhythmBeatVal.trim().isEmpty()){
                    subMap.put("rhythmBeatVal",rhythmBeatVal);
                }else{
                    String[] rhythmBeatList=rhythmBeatVal.split(",");
                    //存放转换后的节奏点
                    String beatVal="";
                    //存放节拍中的第一个节拍的值
                    long firstVal=0;
                    if(rhythmBeatList.length>1){
                        firstVal=Long.parseLong(rhythmBeatList[0]);
                    }
                    for (int j = 0; j < rhythmBeatList.length; j++) {
                        long vals=Long.parseLong(rhythmBeatList[j]);
                        if(vals-firstVal>=0){
                            if(vals-firstVal==0){
                            }else{
                                beatVal+=vals-firstVal+",";
                            }
                        }
                    }
                    subMap.put("rhythmBeatVal",beatVal);
                }

            }else if(myExam.getQuestionType().equalsIgnoreCase("61")){
                subMap.put("rhythmSingAudioUrl",myExam.getAnswers());
            }else if(myExam.getQuestionType().equalsIgnoreCase("70")){
                subMap.put("drawImgUrl",myExam.getAnswers());
            }else if(myExam.getQuestionType().equalsIgnoreCase("91")){
                if(myExam.getAnswers()==null||myExam.getAnswers().trim().equalsIgnoreCase("")||myExam.getAnswers().trim().isEmpty()){
                    subMap.put("connectVal",myExam.getAnswers());
                }else{
                    System.out.println("------------exam.getAnswers() is "+myExam.getAnswers());
                    // The stored answer is a JSON list of {selectId, answerId} pairs, and Gson
                    // reads their numbers as Double. Pairs sharing a selectId are merged, for
                    // example [{3,5},{3,7},{4,1}] gives left
                    // [{selectId:3,answerIds:"5,7"},{selectId:4,answerIds:"1"}].
                    List answerList= gson.fromJson(myExam.getAnswers(), ArrayList.class);
                    System.out.println("------------answerList is "+answerList.size());
                    List connectList=new ArrayList<>();
                    for (int j = 0; j < answerList.size(); j++) {
                        Map<String, Object> map= (Map<String, Object>) answerList.get(j);
                        System.out.println("----------map selectId is "+map.get("answerId"));
                        int selectId= (int) Double.parseDouble((Double) map.get("selectId")+"");
                        int answerId = (int) Double.parseDouble(map.get("answerId")+"");
                        String answerIds=""+answerId;
                        for (int k = j+1; k < answerList.size(); k++) {
                            Map<String, Object> map3= (Map<String, Object>) answerList.get(k);
                            int temp2= (int) Double.parseDouble((Double) map3.get("selectId")+"");
                            int temp3 = (int) Double.parseDouble(map3.get("answerId")+"");
                            if(selectId==temp2){
                                answerIds+=","+temp3;
                                // The merged pair is removed and k is stepped back, so the element
                                // that moves into slot k is still checked.
                                answerList.remove(k);
                                k--;
                            }
                        }
                        Map<String,Object> dupMap=new HashMap<>();
                        dupMap.put("selectId",selectId);
                        dupMap.put("answerIds",answerIds);
                        connectList.add(dupMap);
                        System.out.println("-------selectId is "+selectId+" answerId is"+answerIds);
                    }
                    Map<String,Object> connectValMap=new HashMap<>();
                    connectValMap.put("left",connectList);
                    Gson conGson=new Gson();
                    String connectVal=conGson.toJson(connectValMap);
                    System.out.println("-------------jsonAnswer is "+connectVal);
                    subMap.put("connectVal",connectVal);
                }
                // For type 91, titleOrderVal is a JSON string rather than a nested object. For
                // example left bIds 1,2 and right 5,6 give {"left":"1,2","right":"5,6"}, and a
                // missing column is left out of the map.
                Map<String,Object> shuffleMap=new HashMap<>();
                if(myExam.getShuffleAnswerLeft()!=null){
                    String left="";

                    for(int j=0;j<myExam.getShuffleAnswerLeft().size();j++){
                        int bId= (int) ((Double) ((Map) myExam.getShuffleAnswerLeft().get(j)).get("bId")).doubleValue();
                        left=left+bId+" ";
                    }
                    left=left.trim().replace(" ",",");
                    shuffleMap.put("left",left);
                }
                if(myExam.getShuffleAnswerRight()!=null){
                    String right="";
                    for(int j=0;j<myExam.getShuffleAnswerRight().size();j++){
                        int bId= (int) ((Double) ((Map) myExam.getShuffleAnswerRight().get(j)).get("bId")).doubleValue();
                        right=right+bId+" ";
                    }
                    right=right.trim().replace(" ",",");
                    shuffleMap.put("right",right);
                }
                String titleOrderVal=gson.toJson(shuffleMap);
                subMap.put("titleOrderVal",titleOrderVal);
            }else if(myExam.getQuestionType().equalsIgnoreCase("130")){
                subMap.put("declaimUrl",myExam.getAnswers());
            }else if(myExam.getQuestionType().equalsIgnoreCase("80")){
                subMap.put("answer",myExam.getAnswers());
            }else if(myExam.getQuestionType().equalsIgnoreCase("150")){
                subMap.put("beatVal",myExam.getAnswers());
            }else if(myExam.getQuestionType().equalsIgnoreCase("140")){
                // A non-blank answer is expected to have three "@@@" parts, as onDownloadSuccess
                // writes it, and the text "null" is sent as an empty field.
                if(myExam.getAnswers()==null||myExam.getAnswers().trim().equalsIgnoreCase("")||myExam.getAnswers().trim().isEmpty()){
                    subMap.put("guideImgUrl","");
                    subMap.put("guideCode","");
                    subMap.put("guidePage","");
                }else{
                    String[] values=myExam.getAnswers().split("@@@");
                    subMap.put("guideImgUrl",values[0].equalsIgnoreCase("null")?"":values[0]);
                    subMap.put("guideCode",values[1].equalsIgnoreCase("null")?"":values[1]);
                    subMap.put("guidePage",values[2].equalsIgnoreCase("null")?"":values[2]);
                }
            }else if(myExam.getQuestionType().equalsIgnoreCase("160")){
                // Entries are split on "##@@##" and each entry on "#@#" into selectId and remark,
                // with a missing remark sent as "". For example "1#@#a##@@##2" gives
                // [{selectId:1,remark:"a"},{selectId:2,remark:""}].
                ArrayList<Map<String,String>> arrMap=new ArrayList<>();
                if(myExam.getAnswers()==null||myExam.getAnswers().trim().equalsIgnoreCase("")||myExam.getAnswers().trim().isEmpty()){
                    subMap.put("surveyVal","");
                }else{
                    if(myExam.getAnswers().contains("##@@##")){
                        String[] arr=myExam.getAnswers().split("##@@##");
                        arr=Tools.trimArray(arr);
                        for (int j = 0; j < arr.length; j++) {
                            System.out.println("----------arr k is "+arr[j]);
                            String[] arr2=arr[j].split("#@#");
                            Map<String,String> map=new HashMap<>();
                            map.put("selectId",arr2[0]);
                            if(arr2.length>1){
                                map.put("remark",arr2[1]);
                            }else{
                                map.put("remark","");
                            }
                            arrMap.add(map);
                        }
                    }else{
                        String[] arr2=myExam.getAnswers().split("#@#");
                        arr2=Tools.trimArray(arr2);
                        Map<String,String> map=new HashMap<>();
                        map.put("selectId",arr2[0]);
                        if(arr2.length>1){
                            map.put("remark",arr2[1]);
                        }else{
                            map.put("remark","");
                        }
                        arrMap.add(map);
                    }
                    subMap.put("surveyVal",arrMap);
                }
            }else if(myExam.getQuestionType().equalsIgnoreCase("170")){
                subMap.put("dragVal",myExam.getAnswers());
            }
            uploadList.add(subMap);
        }
        // The answer list is serialised to a string and stored as the string value jsonData, which
        // is the form onDownloadSuccess passes to new JSONArray.
        String jsonString=gson.toJson(uploadList);
        Map<String,Object> answerFlie = new HashMap<>();
        answerFlie.put("jsonData",jsonString);
        answerFlie.put("paperType","USER_SIGN");
        answerFlie.put("userSignId", MyApplication.getInstance().getMyExam().getId());
        answerFlie.put("paperId", MyApplication.getInstance().getMyExam().getPaperId());

        // The end time is formatted in GMT+08 with the same pattern onDownloadSuccess uses to
        // parse startDateVal.
        SimpleDateFormat sdFormatter =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdFormatter.setTimeZone(TimeZone.getTimeZone("GMT+08"));
        String startTime=sdFormatter.format(new Date());
        answerFlie.put("endDateVal",startTime);
        answerFlie.put("paperVer","");
        // Needs at least one stored exam-time row for this exam, because its first row supplies
        // the start time in milliseconds.
        ArrayList<StatusModel> list2 = Tools.selectExamTimeWithExamIdUserSignId(context,""+MyApplication.getInstance().getMyExam().getPaperId(),""+MyApplication.getInstance().getMyExam().getId());
        answerFlie.put("startDateVal",DateTools.longToString(Long.parseLong(list2.get(0).getStartTime()),"yyyy-MM-dd HH:mm:ss"));
        answerFlie.put("uid",Tools.getLoginUser(context).getId());
        // The uuid joins start millis, paper id, sign id and user id with no separators, for
        // example 1000, 12, 34 and 56 give "1000123456".
        answerFlie.put("userPaperUuid",list2.get(0).getStartTime()+""+MyApplication.getInstance().getMyExam().getPaperId()+""+ MyApplication.getInstance().getMyExam().getId()+Tools.getLoginUser(context).getId());
        String json=gson.toJson(answerFlie);
        System.out.println("--------jsonParams is "+json);
        // Written under the exam id; uploadFile later reads <userSignId>.txt from the app's files
        // directory.
        Tools.writeFileData(context, ""+ MyApplication.getInstance().getMyExam().getId(),json);
        // Uploading has to wait for temporary credentials, so the upload chain continues in
        // getOSS.
        getOSS(SynListActivity.this);
    }
    //获取阿里云凭证
    public void getOSS(Context context){
        // Requests temporary storage credentials. The request key is the first 16 hex characters
        // of the MD5 of the login token plus the current time; it encrypts the body and is given
        // to the converter for the response. On code 0 the credentials go to the "userData"
        // preferences and uploadFile starts on a new thread. Other codes or a failed call refresh
        // the token and show the failure UI; a null body changes nothing on screen.
        System.out.println("usermodel is "+ Tools.getLoginUser(context));
        String time=System.currentTimeMillis()+"";
        String ots= EncryptUtils.md5(Tools.getLoginUser(context).getToken()+time).substring(0,16);
        //创建Retrofit对象
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL) // 设置网络请求的Url地址, 必须以/结尾
                .addConverterFactory(CustomGsonConverterFactory.create(ots)) // 创建响应式转换库并设置自定义转换方式(默认Gson转换)
                .build();
        PostRequest_Interface request=retrofit.create(PostRequest_Interface.class);
        //对发送请求进行封装
        Map<String,Object> mapParams=new HashMap<>();
        mapParams.put("uid",Tools.getLoginUser(context).getId());
        String jsonParams=new Gson().toJson(mapParams);
        jsonParams=Tools.JsonToAesParams(jsonParams,ots);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),jsonParams);
        System.out.println("getSignature(context,time) is "+Tools.getSignature(context,time));
        // The signature is computed from the same time string sent alongside it, so both headers
        // must come from one timestamp.
        final retrofit2.Call<StsInfoResult> call = request.stsInfo(Tools.getLoginUser(context).getToken(),Tools.getAppName(context),URLUtils.AccessKeyId,URLUtils.ENV,Tools.getVersionName(context),time,Tools.getSignature(context,time),body);
        //网络请求
        call.enqueue(new retrofit2.Callback<StsInfoResult>() {
            //请求成功时回调
            @Override
            public void onResponse(final retrofit2.Call<StsInfoResult> call,final retrofit2.Response<StsInfoResult> response) {
                // 请求处理,输出结果
                if(response.body()!=null){
                    if(Integer.parseInt(response.body().getCode())==0){
                        // uploadFile blocks in waitUntilFinished, so it runs on its own thread
                        // instead of the Retrofit callback thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                System.out.println("getOSS is "+response.body().getData().getExpiration());
                                SharedPreferences userData=context.getSharedPreferences("userData",MODE_PRIVATE);
                                SharedPreferences.Editor edit = userData.edit();
                                edit.putString("accessKeyId",response.body().getData().getAccessKeyId());
                                edit.putString("accessKeySecret",response.body().getData().getAccessKeySecret());
                                edit.putString("expiration",response.body().getData().getExpiration());
                                edit.putString("requestId",response.body().getData().getRequestId());
                                edit.putString("securityToken",response.body().getData().getSecurityToken());
                                edit.putString("bucket",response.body().getData().getBucket());
                                edit.putString("endpoint",response.body().getData().getEndpoint());
                                edit.putString("url",response.body().getData().getUrl());
                                // commit writes synchronously, so the reads below and the
                                // endpoint, bucket and url lookups in uploadFile see the new
                                // values.
                                edit.commit();
                                SharedPreferences data = context.getSharedPreferences("userData", MODE_PRIVATE);
                                String accessKeyId = data.getString("accessKeyId", "");
                                String accessKeySecret = data.getString("accessKeySecret", "");
                                String expiration=data.getString("expiration","");
                                String requestId=data.getString("requestId","");
                                String securityToken=data.getString("securityToken","");
                                String path=context.getFilesDir().getPath();
                                // The files directory is where the upload JSON was written, and
                                // type "" adds no extra segment to the object key.
                                uploadFile(context,accessKeyId,accessKeySecret,securityToken,""+ MyApplication.getInstance().getMyExam().getPaperId(),""+ MyApplication.getInstance().getMyExam().getId(),path,"");
                            }
                        }).start();
                    }else{
                        // A rejected request refreshes the token before reporting failure, so the
                        // user's next attempt uses the refreshed one.
                        Tools.getToken(context);
                        onUploadFailed();
                    }
                }
            }
            //请求失败时候的回调
            @Override
            public void onFailure(retrofit2.Call<StsInfoResult> call, Throwable throwable) {
                Tools.getToken(context);
                onUploadFailed();
            }
        });
    }

    /**
     * Posts to the UI thread because it is called from network and storage callback threads. The
     * enabled button only closes the dialog, so the user can start the sync again.
     */
    private void onUploadFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alert_Title_text.setText("上传失败");
                progressBar_finish_button.setEnabled(true);
                progressBar_finish_button.setBackground(SynListActivity.this.getDrawable(R.drawable.gold_button_shape));
                progressBar_finish_button.setText("确认");
                progressBar_finish_button.setTextColor(getResources().getColor(R.color.white));
                progressBar_finish_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadingDialog.cancel();
                    }
                });
            }
        });
    }
    //上传答案文件
    public void uploadFile(Context context,String AccessKeyId,String SecretKeyId,String SecurityToken,String paperId,String userSignId,String filePath,String type){
        // Uploads <userSignId>.txt from filePath as a multipart upload with public-read access.
        // The client uses the endpoint, bucket and public URL from the preferences and falls back
        // to the URLUtils defaults. Progress goes to handler message 1. A successful upload chains
        // straight into uploadShuffleFile and a failed one reports and shows the failure UI. The
        // calling thread waits until the upload ends.
        SharedPreferences userData=context.getSharedPreferences("userData",MODE_PRIVATE);
        String endpoint = userData.getString("endpoint", URLUtils.ENDPOINT);
        String BUCKET = userData.getString("bucket", URLUtils.BUCKET);
        String uploadUrl = userData.getString("url", URLUtils.OSSURL);
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(AccessKeyId,SecretKeyId,SecurityToken);
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(60 * 1000); // 连接超时
        conf.setSocketTimeout(60 * 1000); // socket超时
        conf.setMaxConcurrentRequest(5); // 最大并发请求数
        conf.setMaxErrorRetry(3); // 失败后最大重试次数
        OSSClient oss = new OSSClient(context, endpoint,credentialProvider,conf);
        //为上传Meta的请求设置请求头。
        ObjectMetadata objectMetadata = new ObjectMetadata();
        objectMetadata.setHeader("x-oss-object-acl","public-read");
        long time=System.currentTimeMillis();
        // For paperId 12, userSignId 34 and time 1000 the path ends in 12/34/answer_1000.txt. The
        // public URL gets a leading slash, but the object key passed below does not.
        String fileName="/"+URLUtils.OSSNAME+type+paperId+"/"+userSignId+"/answer_"+time+".txt";
        // Set before the upload starts, so the URL is ready when message 2 later triggers
        // eventAdd.
        uploadAnswerUrl=uploadUrl+fileName;
        System.out.println("-------------uploadAnswerUrl is "+uploadAnswerUrl);
        MultipartUploadRequest request = new MultipartUploadRequest(BUCKET, URLUtils.OSSNAME+type+paperId+"/"+userSignId+"/answer_"+time+".txt",filePath+"/"+userSignId+".txt",objectMetadata);
        // Parts are 1 MiB (1048576 bytes), so a file of up to that size goes in a single part.
        request.setPartSize(1*1024*1024);
        //设置进度条
        request.setProgressCallback(new OSSProgressCallback<MultipartUploadRequest>() {
            @Override
            public void onProgress(MultipartUploadRequest request, long currentSize, long totalSize) {
                // Sends the byte counts to handler case 1, which scales the bar to them.
                Message message =new Message();
                message=new Message();
                message.what=1;
                Map<String,Long> map=new HashMap<>();
                map.put("currentSize",currentSize);
                map.put("totalSize",totalSize);
                message.obj=map;
                handler.sendMessage(message);
                if(currentSize>=totalSize){
                    System.out.println("上传完成-------------------finished®");
                }
            }
        });
        //上传
        OSSAsyncTask task = oss.asyncMultipartUpload(request, new OSSCompletedCallback<MultipartUploadRequest, CompleteMultipartUploadResult>() {
            @Override
            public void onSuccess(MultipartUploadRequest request, CompleteMultipartUploadResult result) {
                OSSLog.logInfo(result.getServerCallbackReturnBody());
                WebSocketService.sendMessage(WebSocketService.UPLOAD_OSS_SUCCESS,"NewExamFinishedActivity UPLOAD_OSS_SUCCESS ",null,-1);
                // The paper upload starts only after the answer file has succeeded, and it runs
                // and waits inside this callback.
                uploadShuffleFile(context,AccessKeyId,SecretKeyId,SecurityToken,paperId,userSignId,filePath,type);
            }

            @Override
            public void onFailure(MultipartUploadRequest request, ClientException clientException, ServiceException serviceException) {
                // 客户端异常（如网络错误）时serviceException为空
                String errorMessage = serviceException != null ? serviceException.getRawMessage() : String.valueOf(clientException);
                OSSLog.logError(errorMessage);
                WebSocketService.sendMessage(WebSocketService.UPLOAD_OSS_ERROR,"NewExamFinishedActivity UPLOAD_OSS_ERROR "+errorMessage,null,-1);
                onUploadFailed();
            }
        });
        // Blocks the background thread started in getOSS until this upload, and the chained paper
        // upload, have finished.
        task.waitUntilFinished();
    }
    //上传乱序试卷文件
    public void uploadShuffleFile(Context context,String AccessKeyId,String SecretKeyId,String SecurityToken,String paperId,String userSignId,String filePath,String type){
        // Uploads the shuffled paper, read from content_shuffle.json in the exam's directory
        // (where downloadFile also saves a paper), to paperFile_<millis>.json next to the answer
        // file. The client is set up the same way as in uploadFile. Completion is posted as
        // message 2 from the progress callback when currentSize reaches totalSize, before
        // onSuccess runs.
        SharedPreferences userData=context.getSharedPreferences("userData",MODE_PRIVATE);
        String endpoint = userData.getString("endpoint", URLUtils.ENDPOINT);
        String BUCKET = userData.getString("bucket", URLUtils.BUCKET);
        String uploadUrl = userData.getString("url", URLUtils.OSSURL);
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(AccessKeyId,SecretKeyId,SecurityToken);
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(60 * 1000); // 连接超时
        conf.setSocketTimeout(60 * 1000); // socket超时
        conf.setMaxConcurrentRequest(5); // 最大并发请求数
        conf.setMaxErrorRetry(3); // 失败后最大重试次数
        OSSClient oss = new OSSClient(context, endpoint,credentialProvider,conf);
        //为上传Meta的请求设置请求头。
        ObjectMetadata objectMetadata = new ObjectMetadata();
        objectMetadata.setHeader("x-oss-object-acl","public-read");
        long time=System.currentTimeMillis();
        String fileName="/"+URLUtils.OSSNAME+type+paperId+"/"+userSignId+"/paperFile_"+time+".json";
        // Set before the upload; eventAdd, triggered by message 2, sends it as paperUrl.
        uploadPaperUrl=uploadUrl+fileName;
        System.out.println("-------------uploadPaperUrl shuffle file is "+uploadPaperUrl);
        MultipartUploadRequest request = new MultipartUploadRequest(BUCKET, URLUtils.OSSNAME+type+paperId+"/"+userSignId+"/paperFile_"+time+".json",filePath+"/"+ MyApplication.getInstance().getMyExam().getDir()+"/content_shuffle.json",objectMetadata);
        request.setPartSize(1*1024*1024);
        //设置进度条
        request.setProgressCallback(new OSSProgressCallback<MultipartUploadRequest>() {
            @Override
            public void onProgress(MultipartUploadRequest request, long currentSize, long totalSize) {
                Message message =new Message();
                message=new Message();
                message.what=1;
                Map<String,Long> map=new HashMap<>();
                map.put("currentSize",currentSize);
                map.put("totalSize",totalSize);
                message.obj=map;
                handler.sendMessage(message);
                // Message 2 drives the completion UI, the eventAdd report and the list reload that
                // follows the button press.
                if(currentSize>=totalSize){
                    message=new Message();
                    message.what=2;
                    handler.sendMessage(message);
                    System.out.println("上传完成-------------------finished®");
                }
            }
        });
        //上传
        OSSAsyncTask task = oss.asyncMultipartUpload(request, new OSSCompletedCallback<MultipartUploadRequest, CompleteMultipartUploadResult>() {
            @Override
            public void onSuccess(MultipartUploadRequest request, CompleteMultipartUploadResult result) {
                OSSLog.logInfo(result.getServerCallbackReturnBody());
                WebSocketService.sendMessage(WebSocketService.UPLOAD_OSS_SUCCESS,"NewExamFinishedActivity UPLOAD_OSS_SUCCESS ",null,-1);
            }

            @Override
            public void onFailure(MultipartUploadRequest request, ClientException clientException, ServiceException serviceException) {
                // 客户端异常（如网络错误）时serviceException为空
                String errorMessage = serviceException != null ? serviceException.getRawMessage() : String.valueOf(clientException);
                OSSLog.logError(errorMessage);
                WebSocketService.sendMessage(WebSocketService.UPLOAD_OSS_ERROR,"NewExamFinishedActivity UPLOAD_OSS_ERROR "+errorMessage,null,-1);
                onUploadFailed();
            }
        });
        task.waitUntilFinished();
    }
    /**
     * Inflates the progress layout and stores its views in the activity's fields. It builds a
     * dialog that cannot be closed with the back key or by an outside touch and shows it centred.
     * The button starts disabled, grey and titled done until a result handler enables it and gives
     * it a new listener. Call it on the UI thread before any transfer starts.
     */
    public void createProgressDialog(Context context, String title){
        // 加载布局
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.dialog_syn_progress, null);
        LinearLayout lin_dialog = (LinearLayout) v.findViewById(R.id.dialog_loading_view);

        progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar_text = (TextView) v.findViewById(R.id.progressBar_text);
        progressBar_text.setText("0%");
        progress_file_size = (TextView) v.findViewById(R.id.progress_file_size);

        alert_Title_text = (TextView) v.findViewById(R.id.alert_Title_text);
        alert_Title_text.setText(title);


        // 创建自定义样式的Dialog
        loadingDialog = new Dialog(context, R.style.MyDialogStyle);
        loadingDialog.setCancelable(false); // 不可以用“返回键”取消
        // With outside touches ignored as well, the finish button is the only way to close the
        // dialog.
        loadingDialog.setCanceledOnTouchOutside(false);
        // The content view is the inner LinearLayout taken from the inflated view.
        loadingDialog.setContentView(lin_dialog, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

        progressBar_finish_button = (AppCompatTextView) v.findViewById(R.id.progressBar_finish_button);
        progressBar_finish_button.setVisibility(View.VISIBLE);
        progressBar_finish_button.setEnabled(false);
        progressBar_finish_button.setText("完成");
        progressBar_finish_button.setBackground(Tools.getThemeDrawable(this,R.attr.examListGrayButton));
        progressBar_finish_button.setTextColor(getResources().getColor(R.color.black));
        progressBar_finish_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingDialog.cancel();
            }
        });
        Window dialogWindow = loadingDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The window wraps its content, so the dialog's size comes from the layout and not from
        // the screen.
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT; // 宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度
        dialogWindow.setGravity(Gravity.CENTER); // 显示在中间
        dialogWindow.setAttributes(lp);
        loadingDialog.show();
    }
    /**
     * Fetches this exam's sync records. The request key is the first 16 hex characters of the MD5
     * of token plus time, and the body carries uid, userSignId and paperId. On code 0 the records
     * fill syn_list through SynListAdapter, with this activity as the row callback. A null body
     * just closes the loading dialog; other codes and call failures go to the shared error
     * helpers.
     */
    public void answerList(){
        // Kept in mDialog so the response, failure and onDownloadSuccess paths can close it.
        mDialog = LoadDialogUtils.createLoadingDialog(SynListActivity.this,"");
        String time=System.currentTimeMillis()+"";
        String ots= EncryptUtils.md5(Tools.getLoginUser(this).getToken()+time).substring(0,16);
        //创建Retrofit对象
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL) // 设置网络请求的Url地址, 必须以/结尾
                .addConverterFactory(CustomGsonConverterFactory.create(ots)) // 创建响应式转换库并设置自定义转换方式(默认Gson转换)
                .build();
        PostRequest_Interface request=retrofit.create(PostRequest_Interface.class);
        //对发送请求进行封装
        Map<String,Object> mapParams=new HashMap<>();
        mapParams.put("uid",Tools.getLoginUser(this).getId());
        mapParams.put("userSignId", MyApplication.getInstance().getMyExam().getId());
        mapParams.put("paperId", MyApplication.getInstance().getMyExam().getPaperId());
        String jsonParams=new Gson().toJson(mapParams);
        jsonParams=Tools.JsonToAesParams(jsonParams,ots);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),jsonParams);
        final retrofit2.Call<SynListResult> call = request.answerList(Tools.getLoginUser(this).getToken(),URLUtils.APP_NAME,URLUtils.AccessKeyId,URLUtils.ENV,Tools.getVersionName(this),time,Tools.getSignature(this,time),body);
        //网络请求
        call.enqueue(new retrofit2.Callback<SynListResult>() {
            //请求成功时回调
            @Override
            public void onResponse(final retrofit2.Call<SynListResult> call,final retrofit2.Response<SynListResult> response) {
                LoadDialogUtils.closeDialog(mDialog);
                // 请求处理,输出结果
                System.out.println("-------------------------------answerList 成功");
                if(response.body()==null){
                    return;
                }
                if(Integer.parseInt(response.body().getCode())==0){

                    System.out.println("-------------------------------answerList 成功"+response.body().toString());
                    List<SynListResult.Syn> list=response.body().getData();
                    SynListAdapter adapter=new SynListAdapter(SynListActivity.this,R.layout.activity_syn_list_item,list,SynListActivity.this);
                    // The view is looked up on every successful load, so a reload after an upload
                    // replaces the adapter on the same list.
                    syn_list=findViewById(R.id.syn_list);
                    syn_list.setAdapter(adapter);
                }else{
                    Tools.resultErrorMessage(response,SynListActivity.this);
                }
            }
            //请求失败时候的回调
            @Override
            public void onFailure(retrofit2.Call<SynListResult> call, Throwable throwable) {
                System.out.println("-------------------------------answerList onFailure "+throwable);
                LoadDialogUtils.closeDialog(mDialog);
                Tools.connectFailure(SynListActivity.this);
            }
        });
    }
    /**
     * Loading dialog from answerList; it is closed by the answerList callbacks and by
     * onDownloadSuccess.
     */
    private Dialog mDialog;
    /**
     * A Handler built without a Looper binds to the thread that creates it, here the activity's
     * main thread. Message 1 updates upload progress, 2 finishes an upload, 3 starts a sync and 4
     * opens the download dialog.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    //更新上传进度
                    HashMap hashMap= (HashMap) msg.obj;
                    // The bar's range is reset to the byte count on each update, for example
                    // totalSize 2048 and currentSize 1024 show half full.
                    progressBar.setMax(Integer.parseInt(hashMap.get("totalSize")+""));
                    progressBar.setProgress(Integer.parseInt(hashMap.get("currentSize")+""));
                    break;
                case 2:
                    // eventAdd runs before the dialog is updated and reads answerNum, totalNum and
                    // both upload URLs set during this upload.
                    eventAdd(SynListActivity.this,"synfile");
                    progressBar.setMax(100);
                    progressBar.setProgress(100);
                    progressBar_text.setText("100%");
                    alert_Title_text.setText("数据与同步完成，请在新的设备中点击\n 同步数据，同步本机数据后完成考试");
                    progressBar_finish_button.setEnabled(true);
                    progressBar_finish_button.setBackground(SynListActivity.this.getDrawable(R.drawable.gold_button_shape));
                    progressBar_finish_button.setTextColor(getResources().getColor(R.color.white));
                    progressBar_finish_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadingDialog.cancel();
                            // Closing the finished dialog reloads the record list from the server.
                            answerList();
                        }
                    });
                    break;
                case 3:
                    //数据同步，同步数据前，校验是否有答案文件
                    ArrayList<StatusModel> list = Tools.selectWithExamId(SynListActivity.this,""+MyApplication.getInstance().getMyExam().getPaperId(),""+MyApplication.getInstance().getMyExam().getId());
                    if(list.size()<=0){
                        Tools.showToast(SynListActivity.this,"当前考试未作答，无需上传同步");
                    }else{
                        WebSocketService.sendMessage(WebSocketService.UPLOAD_DATA,"SynListActivity UPLOAD_DATA",null,-1);
                        // The dialog is created before sortData, so the upload callbacks that
                        // follow have views to update.
                        createProgressDialog(SynListActivity.this,"正在上传本机答题数据，请勿退出.");
                        sortData(SynListActivity.this);
                    }
                    break;
                case 4:
                    // The button text is preset for the download case but stays disabled until
                    // onDownloadSuccess or onDownloadFailed enables it with its own listener.
                    createProgressDialog(SynListActivity.this,"下载中，请勿退出");
                    progressBar_finish_button.setText("进入考试");
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Reports an operation event with device details, the answer counts and the uploaded file
     * URLs. The body is encrypted with a key from the MD5 of token plus timestamp, the same scheme
     * as the other requests. Both callbacks ignore the result, so a failed report changes nothing
     * on screen.
     */
    public void eventAdd(Context context,String opCode){
        WebSocketService.sendMessage(WebSocketService.HEART," /api/app/event/add",null,-1);
        long time=System.currentTimeMillis();
        String timestamp=time+"";
        String ots= EncryptUtils.md5(Tools.getLoginUser(context).getToken()+timestamp).substring(0,16);
        //创建Retrofit对象
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL) // 设置网络请求的Url地址, 必须以/结尾
                .addConverterFactory(CustomGsonConverterFactory.create(ots)) // 创建响应式转换库并设置自定义转换方式(默认Gson转换)
                .build();
        PostRequest_Interface request=retrofit.create(PostRequest_Interface.class);
        //对发送请求进行封装
        Map<String,Object> mapParams=new HashMap<>();
        mapParams.put("uid",Tools.getLoginUser(context).getId());
        mapParams.put("appOpDate",System.currentTimeMillis());
        mapParams.put("clientName","ArtPlatform_andorid");
        mapParams.put("clientSys","android");
        // Build.VERSION.SDK is the API level as a string, so it is converted to an Integer here.
        mapParams.put("clientSysVer",Integer.valueOf(android.os.Build.VERSION.SDK));
        mapParams.put("clientVer", Tools.getVersionName(context));
        mapParams.put("deviceName",android.os.Build.BRAND+" "+android.os.Build.MODEL);
        mapParams.put("opCode",opCode);
        mapParams.put("opJsonVal",opCode);
        // With no current exam, paperId and userSignId are sent as empty strings.
        mapParams.put("paperId", MyApplication.getInstance().getMyExam()==null?"": MyApplication.getInstance().getMyExam().getPaperId());
        mapParams.put("paperQuestionId","");
        mapParams.put("questionId","");
        mapParams.put("questionVer","");
        mapParams.put("userPaperUuid","");
        mapParams.put("userSignId", MyApplication.getInstance().getMyExam()==null?"": MyApplication.getInstance().getMyExam().getId());
        // Values from the most recent sortData and uploads; before any upload they are 0, null and
        // "".
        mapParams.put("answerNum",answerNum);
        mapParams.put("totalNum",totalNum);
        mapParams.put("fileUrl",uploadAnswerUrl);
        mapParams.put("paperUrl",uploadPaperUrl);
        String jsonParams=new Gson().toJson(mapParams);
        jsonParams=Tools.JsonToAesParams(jsonParams,ots);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonParams);
        final retrofit2.Call<CancelOrderResult> call = request.add(Tools.getLoginUser(context).getToken(),URLUtils.APP_NAME,URLUtils.AccessKeyId,URLUtils.ENV,Tools.getVersionName(context),timestamp,Tools.getSignature(context,timestamp),body);
        call.enqueue(new retrofit2.Callback<CancelOrderResult>() {
            @Override
            //请求成功时候调用
            public void onResponse(retrofit2.Call<CancelOrderResult> call, retrofit2.Response<CancelOrderResult> response) {


            }
            @Override
            //请求失败时候调用
            public void onFailure(retrofit2.Call<CancelOrderResult> call, Throwable throwable) {
            }
        });
    }
    /**
     * Sends a heartbeat and checks the login token's expiry each time the activity comes back to
     * the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        WebSocketService.sendMessage(WebSocketService.HEART,"SynListActivity onResume",null,-1);
        Tools.checkTokenExpiry(this);
    }
    @Override
    protected void onPause() {
        // The heartbeat is sent before super.onPause.
        WebSocketService.sendMessage(WebSocketService.HEART,"SynListActivity onPause",null,-1);
        super.onPause();
    }
    /**
     * Takes a View so it can serve as a click handler; it sends a heartbeat and closes the
     * activity without starting any transfer.
     */
    public void backBtnClicked(View view){
        WebSocketService.sendMessage(WebSocketService.HEART,"SynListActivity backBtn OnClick",null,-1);
        this.finish();
    }
    @Override
    public void synOnClick(SynListResult.Syn data) {
        WebSocketService.sendMessage(WebSocketService.DOWN_DATA,"SynListActivity DOWN_DATA",null,-1);
        List list=new ArrayList();
        // Cleared so a stale name cannot make onDownloadSuccess read an earlier record's answer
        // file.
        downloadAnswerFileName=null;
        if(data.getFileUrl()!=null){
            if(!data.getFileUrl().trim().equalsIgnoreCase("")){
                list.add(data.getFileUrl());
                downloadAnswerFileName=data.getFileUrl().substring(data.getFileUrl().lastIndexOf("/")+1);
            }
        }else{
            WebSocketService.sendMessage(WebSocketService.DOWN_DATA,"answerUrl is null",null,-1);
        }
        if(data.getPaperUrl()!=null){
            if(!data.getPaperUrl().trim().equalsIgnoreCase("")){
                list.add(data.getPaperUrl());
            }
        }else{
            WebSocketService.sendMessage(WebSocketService.DOWN_DATA,"paperUrl is null",null,-1);
        }
        Message message =new Message();
        message=new Message();
        // dispatchMessage runs case 4 right away on this thread, so the dialog's views exist
        // before downloadFile starts.
        message.what=4;
        //下载线程的进度回调要用到进度框，先在本线程建好
        handler.dispatchMessage(message);
        // For example [".../answer_1000.txt", ".../paperFile_1000.json"]: the answer keeps its own
        // name, and the paper, whose URL contains "json", is saved as content_shuffle.json.
        downloadFile(list);
    }
}
