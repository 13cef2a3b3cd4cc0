/*
 * Builds the submission record for a finished exam, saves it locally, uploads it to OSS storage,
 * and then lets the user leave the exam. On each onStart, sortData decrypts the shuffled paper and
 * merges it with the saved answer rows so that every question has a row. It formats each answer by
 * question type code and writes the JSON payload through Tools.writeFileData. getOSS then requests
 * temporary storage credentials, stores them in the userData preferences and starts uploadFile on
 * a background thread; upload progress is posted through the handler to the progress bar, and once
 * progress reaches the total the socket log file is uploaded as well. finishBtnClick deletes the
 * exam's local records and files and returns to the screen that matches the exam type.
 */
package com.aldetia.artplatform.ui.newexam;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldetia.artplatform.MainActivity;
import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.WebSocketService;
import com.aldetia.artplatform.ui.model.ExamModel;
import com.aldetia.artplatform.ui.model.GroupListModel;
import com.aldetia.artplatform.ui.model.QuestionListModel;
import com.aldetia.artplatform.ui.model.StatusModel;
import com.aldetia.artplatform.ui.perform.PerformanceActivity;
import com.aldetia.artplatform.ui.result.StsInfoResult;
import com.aldetia.artplatform.ui.training.TrainingActivity;
import com.aldetia.artplatform.ui.utils.BaseActivity;
import com.aldetia.artplatform.ui.utils.CustomGsonConverterFactory;
import com.aldetia.artplatform.ui.utils.DateTools;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * The exam type read in onCreate sets both the labels on this screen and the screen finishBtnClick
 * returns to.
 */
public class NewExamFinishedActivity extends BaseActivity {
    private String keyWord;
    private ProgressBar exam_finished_progress;
    private TextView exam_finished_content;

    /**
     * The handler is bound to the looper of the thread that builds the activity, so upload
     * callbacks reach the views as messages while uploadFile runs on the background thread started
     * in getOSS. Message 1 carries a map with currentSize and totalSize, and message 2 marks the
     * upload as complete.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    HashMap hashMap = (HashMap) msg.obj;
                    // The sizes arrive as Long objects, so they are turned into strings and parsed
                    // into the int values the ProgressBar takes. The completion text stays hidden
                    // while bytes are still being reported.
                    exam_finished_progress.setMax(Integer.parseInt(hashMap.get("totalSize")+""));
                    exam_finished_progress.setProgress(Integer.parseInt(hashMap.get("currentSize")+""));
                    exam_finished_content.setVisibility(View.INVISIBLE);
                    break;

                case 2:
                    exam_finished_progress.setMax(100);
                    exam_finished_progress.setProgress(100);
                    // This is only sent once onProgress sees currentSize at or above totalSize, so
                    // the completion text hidden in onCreate appears only after the answer file
                    // has been fully reported.
                    exam_finished_content.setVisibility(View.VISIBLE);
                    break;

            }


            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_exam_finished);
        Tools.getPersistentObject();
        exam_finished_progress = (ProgressBar) findViewById(R.id.exam_finished_progress);
        exam_finished_content = (TextView) findViewById(R.id.exam_finished_content);
        exam_finished_content.setVisibility(View.INVISIBLE);


        // Type performance or training swaps the labels here. Any other value, or null, keeps the
        // layout's exam texts and later leads back to MainActivity.
        type = Tools.getSelectExamType(NewExamFinishedActivity.this);

        keyWord ="考试";
        if (type != null) {
            if (type.equalsIgnoreCase("performance")) {
                ((TextView) findViewById(R.id.finished_title)).setText("完成展演");
                ((TextView) findViewById(R.id.exam_finished_content)).setText("展演已完成，结果已备份成功！");
                ((TextView) findViewById(R.id.start_exam_button)).setText("退出展演");
                keyWord ="展演";
            } else if (type.equalsIgnoreCase("training")) {
                ((TextView) findViewById(R.id.finished_title)).setText("完成考核");
                ((TextView) findViewById(R.id.exam_finished_content)).setText("考核已完成，结果已备份成功！");
                ((TextView) findViewById(R.id.start_exam_button)).setText("退出考核");
                keyWord ="考核";
            }

        }

    }

    @Override
    protected void onStart() {
        // Heartbeats at each lifecycle step label the websocket log with the screen and the event.
        WebSocketService.sendMessage(WebSocketService.HEART,"NewExamFinishedActivity onStart ",null,-1);

        super.onStart();
        // Because sortData runs here, every return to the foreground rebuilds the payload,
        // rewrites it and uploads it again, not only the first start.
        sortData(NewExamFinishedActivity.this);
    }

    @Override
    public void onResume() {
        WebSocketService.sendMessage(WebSocketService.HEART,"NewExamFinishedActivity onResume ",null,-1);
        Tools.checkTokenExpiry(NewExamFinishedActivity.this);

        super.onResume();
    }

    /**
     * Ends the exam session before leaving. The websocket first reports leaving the room and is
     * closed; then the stored answers, exam time and cached paper files for this exam are deleted.
     */
    public void finishBtnClick(View v){
        WebSocketService.sendMessage(WebSocketService.EXIT_ROOM,"NewExamFinishedActivity backBtn OnClick ",null,-1);
        WebSocketService.closeWebSocketService();

        // Both deletes are keyed by the exam model's bId and the exam id, each turned into a
        // string.
        Tools.deleteAnswers(NewExamFinishedActivity.this,MyApplication.getInstance().getMyExam().getExamModel().getbId()+"",MyApplication.getInstance().getMyExam().getId()+"");
        Tools.deleteExamTime(NewExamFinishedActivity.this,MyApplication.getInstance().getMyExam().getExamModel().getbId()+"",MyApplication.getInstance().getMyExam().getId()+"");

        // The three files sit in the exam's own directory under SAVEPATH. content_shuffle.json is
        // the encrypted paper that sortData reads.
        Tools.deleteFile(URLUtils.SAVEPATH+"/"+MyApplication.getInstance().getMyExam().getDir()+"/socket.txt");
        Tools.deleteFile(URLUtils.SAVEPATH+"/"+MyApplication.getInstance().getMyExam().getDir()+"/content.json");
        Tools.deleteFile(URLUtils.SAVEPATH+"/"+MyApplication.getInstance().getMyExam().getDir()+"/content_shuffle.json");
        System.out.println("===================成功======================");

        // Unless the submission target equals home (ignoring case), the account, id, name, card
        // number, secret key and token entries are removed from userData. commit applies the
        // removal synchronously, before the next screen starts.
        if (!MyApplication.getInstance().getMyExam().getSubmitTarget().equalsIgnoreCase("home")) {
            //提交目标不是home时退出当前登录用户
            SharedPreferences preferences = getSharedPreferences("userData", MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("account");
            editor.remove("id");
            editor.remove("name");
            editor.remove("idCardNo");
            editor.remove("secretKey");
            editor.remove("token");
            editor.remove("tokenTime");
            editor.remove("tokenExpiryTime");
            editor.commit();
        }

        MyApplication.getInstance().setWebIdEntityNumber("");
        MyApplication.getInstance().setWebPhone("");

        //删除stepJson对应的本地文件
        if (MyApplication.getInstance().getMyExam() != null && MyApplication.getInstance().getMyExam().getStepJsonModel() != null && MyApplication.getInstance().getMyExam().getStepJsonModel().getUrl() != null) {
            // The cached step file is named after the last path segment of the step URL plus .txt.
            // For a URL ending in /steps/a1b2, the file deleted is SAVEPATH/a1b2.txt.
            Tools.deleteFile(URLUtils.SAVEPATH +"/"+ MyApplication.getInstance().getMyExam().getStepJsonModel().getUrl().substring(MyApplication.getInstance().getMyExam().getStepJsonModel().getUrl().lastIndexOf("/")+1) + ".txt");
        }

        Tools.deleteFile(URLUtils.SAVEPATH+"/persistentObject.txt");

        Intent intent;
        // Type performance goes to PerformanceActivity and training goes to TrainingActivity; any
        // other value, or null, goes to MainActivity.
        if (type != null) {
            if (type.equalsIgnoreCase("performance")) {
                intent = new Intent(NewExamFinishedActivity.this, PerformanceActivity.class);
            } else if (type.equalsIgnoreCase("training")) {
                intent = new Intent(NewExamFinishedActivity.this, TrainingActivity.class);
            } else {
                intent = new Intent(NewExamFinishedActivity.this, MainActivity.class);
            }
        } else {
            intent = new Intent(NewExamFinishedActivity.this, MainActivity.class);
        }


        // If the target activity is already in the task, FLAG_ACTIVITY_CLEAR_TOP finishes the
        // activities above it, so the exam screens do not stay behind it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }


    /**
     * Set in onCreate and read again in finishBtnClick; both places handle null.
     */
    String type;
    /**
     * Loads the saved answer rows and decrypts the shuffled paper, then gives every question a row
     * and maps each row to an answer map for its type. The list is wrapped with exam identifiers
     * and times, written with Tools.writeFileData, and the upload is started. Requires
     * MyApplication to hold the current exam and at least one stored exam time row.
     */
    public void sortData(Context context) {

        //获取状态模型
        ArrayList<StatusModel> statusModels =  Tools.selectWithExamId(context,MyApplication.getInstance().getMyExam().getPaperId()+"",MyApplication.getInstance().getMyExam().getId()+"");

        String json = Tools.ReadTxtFile(URLUtils.SAVEPATH+"/"+MyApplication.getInstance().getMyExam().getDir()+"/content_shuffle.json");

        // The paper key is the first 16 characters of the MD5 of PaperSecret followed by the exam
        // model's bId. The decrypted text is parsed directly as ExamModel, so the same key must
        // have been used when content_shuffle.json was written.
        String key = EncryptUtils.md5(URLUtils.PaperSecret + MyApplication.getInstance().getMyExam().getExamModel().getbId()).substring(0, 16);
        json = EncryptUtils.decrypt(key, json);

        Gson gson = new Gson();
        ExamModel exam = gson.fromJson(json,ExamModel.class);
        NewExam newExam = new NewExam();
        ArrayList<StatusModel> detailsModels = new ArrayList<>();
        //组合
        for (int i = 0; i < exam.getGroupList().size(); i++) {

            // Groups, then the questions in each group, are visited in shuffled paper order, so
            // rows added for unanswered questions follow the saved rows in that order.
            ArrayList<QuestionListModel> questionListModels = ((GroupListModel) exam.getGroupList().get(i)).getQuestionList();

            for (int j = 0; j < questionListModels.size(); j++) {

                //获取QuestionListModel
                QuestionListModel questionListModel = questionListModels.get(j);

                ArrayList<Map<String,Object>> left = null;
                ArrayList<Map<String,Object>> right = null;
                ArrayList<Map<String,Object>> tigleDetailsList = new ArrayList<>();
                boolean isHas = false;
                // Looks for a saved row with the same questionId and bId, ignoring case. On a
                // match, that row takes the shuffled option lists and the scan stops. On each
                // non-matching row, the question's lists are read into tigleDetailsList, left and
                // right so that a new row can carry them. With no saved rows the loop never runs,
                // so a new row gets an empty option list and null left and right.
                for (int k = 0; k < statusModels.size(); k++) {
                    if (questionListModel.getQuestionId().equalsIgnoreCase(statusModels.get(k).getQuestionId()) && questionListModel.getbId().equalsIgnoreCase(statusModels.get(k).getbId())) {
                        isHas = true;

                        Map<String,Object> map = questionListModel.getQuestionDto().getDetailInfo();
                        if (map.get("detailsList") != null) {
                            //选择
                            if (questionListModel.getQuestionDto().getTypeCode().equalsIgnoreCase("10") || questionListModel.getQuestionDto().getTypeCode().equalsIgnoreCase("12") || questionListModel.getQuestionDto().getTypeCode().equalsIgnoreCase("11") ) {
                                ArrayList<Map<String, Object>> detailsList = (ArrayList<Map<String, Object>>) map.get("detailsList");

                                tigleDetailsList = detailsList;
                                // Codes 10, 11 and 12 are the choice types, and their detailsList
                                // holds the options in the shuffled paper's order.
                                statusModels.get(k).setShuffleAnswer(tigleDetailsList);
                            }
                        }

                        if (map.get("left") != null && map.get("right") != null) {
                            //连线题
                            if (questionListModel.getQuestionDto().getTypeCode().equalsIgnoreCase("91")) {
                                System.out.println("----------------(ArrayList) detailMap.get(\"left\") is "+(ArrayList<Map<String,Object>>) map.get("left"));
                                // Type 91 keeps both columns so that the shuffled left and right
                                // orders can be reported later in titleOrderVal.
                                statusModels.get(k).setShuffleAnswerLeft((ArrayList<Map<String,Object>>) map.get("left"));
                                statusModels.get(k).setShuffleAnswerRight((ArrayList<Map<String,Object>>) map.get("right"));
                            }

                        }
                        // Only the first matching saved row receives the shuffle lists.
                        break;
                    } else {
                        Map<String,Object> map = questionListModel.getQuestionDto().getDetailInfo();
                        if (map.get("detailsList") != null) {
                            //选择
                            if (questionListModel.getQuestionDto().getTypeCode().equalsIgnoreCase("10") || questionListModel.getQuestionDto().getTypeCode().equalsIgnoreCase("12") || questionListModel.getQuestionDto().getTypeCode().equalsIgnoreCase("11") ) {
                                ArrayList<Map<String, Object>> detailsList = (ArrayList<Map<String, Object>>) map.get("detailsList");
                                tigleDetailsList = detailsList;
                            }
                        }

                        if (map.get("left") != null && map.get("right") != null) {
                            //连线题
                            if (questionListModel.getQuestionDto().getTypeCode().equalsIgnoreCase("91")) {
                                left = (ArrayList<Map<String, Object>>) map.get("left");
                                right = (ArrayList<Map<String, Object>>) map.get("right");

                            }

                        }
                    }
                }
                // Unanswered questions get a row with an empty answer string, so every question in
                // the paper appears in the submission.
                if (!isHas) {
                    StatusModel statusModel = new StatusModel();
                    statusModel.setbId(questionListModel.getbId());
                    statusModel.setQuestionId(questionListModel.getQuestionId());
                    statusModel.setQuestionVer(questionListModel.getQuestionVer());
                    statusModel.setAnswers("");
                    statusModel.setQuestionType(questionListModel.getQuestionDto().getTypeCode());
                    statusModel.setShuffleAnswer(tigleDetailsList);
                    statusModel.setShuffleAnswerLeft(left);
                    statusModel.setShuffleAnswerRight(right);
                    statusModels.add(statusModel);
                }
                }
        }
        for (int i = 0; i < statusModels.size(); i++) {
            System.out.println("-----------------StatusModel is "+statusModels.get(i).toString());
        }
        ArrayList<Map> aaaaa =new ArrayList<>();
        // Each row becomes a map with paperQuestionId, questionId, questionVer and questionType,
        // plus one answer field chosen by type code. Codes not handled below get only those four
        // keys.
        for (int i = 0; i < statusModels.size(); i++) {
            StatusModel model = statusModels.get(i);
            Map aaa = new HashMap();
            aaa.put("paperQuestionId",model.getbId());
            aaa.put("questionId",model.getQuestionId());
            aaa.put("questionVer",model.getQuestionVer());
            aaa.put("questionType",model.getQuestionType());

            if (model.getQuestionType().equalsIgnoreCase("10") || model.getQuestionType().equalsIgnoreCase("12") || model.getQuestionType().equalsIgnoreCase("11")) {
                //选择
                aaa.put("selectIds",model.getAnswers());
                String id = "";

                // Gson reads option bIds as doubles, hence the cast to double and then to int.
                // bIds 7.0, 3.0 and 9.0 become 7 3 9 and then 7,3,9, nested as {id: 7,3,9} under
                // titleOrderVal; an empty list gives an empty id.
                for (int j = 0; j < model.getShuffleAnswer().size(); j++) {
                        id+=(int)(double)model.getShuffleAnswer().get(j).get("bId")+" ";
                }

                id = id.trim().replace(" ",",");
                Map mapId = new HashMap();
                mapId.put("id",id);

                aaa.put("titleOrderVal",mapId);

            } else if (model.getQuestionType().equalsIgnoreCase("20")) {
                aaa.put("writeImgUrl",model.getAnswers());
            } else if (model.getQuestionType().equalsIgnoreCase("30")) {
                aaa.put("singAudioUrl",model.getAnswers());
            } else if (model.getQuestionType().equalsIgnoreCase("40")) {
                aaa.put("textVideoUrl",model.getAnswers());
            } else if (model.getQuestionType().equalsIgnoreCase("50")) {
                // An answer made only of #@# separators and spaces counts as empty. For example,
                // #@##@# becomes two spaces, trims to nothing and is sent as an empty
                // fillBlankVal.
                if (model.getAnswers() != null && !model.getAnswers().trim().equalsIgnoreCase("") && !model.getAnswers().trim().isEmpty() ) {
                    if (model.getAnswers().replace("#@#"," ").trim().isEmpty()) {
                        aaa.put("fillBlankVal","");
                    } else {
                        aaa.put("fillBlankVal",model.getAnswers());
                    }
                } else {
                    aaa.put("fillBlankVal","");
                }


            } else if (model.getQuestionType().equalsIgnoreCase("60")) {
                String   str = model.getAnswers();
                if (str != null && !str.trim().equalsIgnoreCase("") && !str.trim().isEmpty() ) {
                    String[] arr = str.split(",");
                    // 以第一个节拍为起点，记录之后各拍的相对偏移
                    long start = 0;
                    if (arr.length > 1) {
                        start = Long.parseLong(arr[0]);
                    }
                    // Example: for 1000,1250,1600, start is 1000. The first beat gives 0 and is
                    // skipped, and the others give 250 and 600, so the result is 250,600, with a
                    // trailing comma. A single value such as 500 keeps start at 0 and gives 500,.
                    // Values below start are dropped, and a null or blank answer is passed through
                    // unchanged.
                    String newRhythmBeatVal = "";
                    for (int k = 0; k < arr.length; k++) {
                        if (Long.parseLong(arr[k]) >= start ) {
                            if (Long.parseLong(arr[k])-start != 0) {
                                newRhythmBeatVal += (Long.parseLong(arr[k])-start+",");
                            }

                        }
                    }
                    aaa.put("rhythmBeatVal",newRhythmBeatVal);
                } else {
                    aaa.put("rhythmBeatVal",str);
                }


            }else if (model.getQuestionType().equalsIgnoreCase("61")) {
                aaa.put("rhythmSingAudioUrl",model.getAnswers());
            }else if (model.getQuestionType().equalsIgnoreCase("70")) {
                aaa.put("drawImgUrl",model.getAnswers());
            }else if (model.getQuestionType().equalsIgnoreCase("91")) {
                if (model.getAnswers() != null && !model.getAnswers().trim().equalsIgnoreCase("") && !model.getAnswers().trim().isEmpty() ) {
                    String answer = model.getAnswers();
                    System.out.println("------------exam.getAnswers() is "+answer);
                    // Gson reads the stored array into maps whose numbers are doubles, which is
                    // why selectId is cast from Double and answerId is parsed from its string
                    // form.
                    ArrayList<Object> answerList= gson.fromJson(answer,ArrayList.class);
                    System.out.println("------------answerList is "+answerList.size());
                    List<Map> finalAnswerList=new ArrayList<Map>();
                    // 将相同selectId的answerId合并到一起
                    for (int m = 0; m < answerList.size(); m++) {
                        Map data=(Map)answerList.get(m);



                        int selectId = ((Double) data.get("selectId")).intValue();
                        int answerId = Double.valueOf(Double.parseDouble(data.get("answerId")+"")).intValue();
                        String answerIdss = ""+answerId;
                        int n=m+1;
                        // Later entries with the same selectId are appended and removed, and n
                        // steps back so the element that shifts into slot n is still checked.
                        // Example: [{1,3},{2,4},{1,5}] yields selectId 1 with 3,5 and selectId 2
                        // with 4, in order of first appearance.
                        for (; n < answerList.size(); n++) {

                            Map data1=(Map)answerList.get(n);
                            int selectId1 = ((Double) data1.get("selectId")).intValue();
                            int answerId1 = Double.valueOf(Double.parseDouble(data1.get("answerId")+"")).intValue();
                            if (selectId == selectId1) {
                                answerIdss=answerIdss+","+answerId1;
                                answerList.remove(n);
                                n-=1;
                            }
                        }
                        Map<String, Object> dataMap = new HashMap<>();
                        dataMap.put("selectId",selectId);
                        dataMap.put("answerIds", answerIdss);
                        finalAnswerList.add(dataMap);
                        System.out.println("-------selectId is "+selectId+" answerId is"+answerIdss);
                    }

                    Map answerMap = new HashMap<>();
                    // connectVal is sent as a JSON string such as
                    // {"left":[{"selectId":1,"answerIds":"3,5"}]}, not as a nested object.
                    answerMap.put("left",finalAnswerList);
                    String jsonAnswer = gson.toJson(answerMap);
                    System.out.println("-------------jsonAnswer is "+jsonAnswer);
                    aaa.put("connectVal", jsonAnswer);
                } else {
                    aaa.put("connectVal", model.getAnswers());

                }
                Map mapMatch = new HashMap();
                // titleOrderVal for type 91 is a JSON string holding the left and right bId lists
                // as comma strings. A column without a list is left out of the map.
                if (model.getShuffleAnswerLeft() != null) {
                    String left = "";
                    for (int j = 0; j < model.getShuffleAnswerLeft().size(); j++) {
                        left+=(int)(double)model.getShuffleAnswerLeft().get(j).get("bId")+" ";
                    }
                    mapMatch.put("left",left.trim().replace(" ",","));
                }

                if (model.getShuffleAnswerRight() != null) {
                    String right = "";
                    for (int j = 0; j < model.getShuffleAnswerRight().size(); j++) {
                        right+=(int)(double)model.getShuffleAnswerRight().get(j).get("bId")+" ";
                    }
                    mapMatch.put("right",right.trim().replace(" ",","));
                }

                aaa.put("titleOrderVal",gson.toJson(mapMatch));


            }else if (model.getQuestionType().equalsIgnoreCase("130")) {
                aaa.put("declaimUrl",model.getAnswers());
            }else if (model.getQuestionType().equalsIgnoreCase("80")) {
                aaa.put("answer",model.getAnswers());
            }else if (model.getQuestionType().equalsIgnoreCase("150")) {
                aaa.put("beatVal",model.getAnswers());
            }else if (model.getQuestionType().equalsIgnoreCase("140")) {
                if (model.getAnswers() != null && !model.getAnswers().trim().equalsIgnoreCase("") && !model.getAnswers().trim().isEmpty() ) {
                    // The stored answer joins the image URL, code and page with @@@, and a part
                    // that is the literal text null is sent as empty. A null or blank answer sends
                    // all three as empty strings.
                    String[] arr = model.getAnswers().split("@@@");
                    String imgUrl = arr[0].equalsIgnoreCase("null") ? "" : arr[0];
                    String code = arr[1].equalsIgnoreCase("null") ? "" : arr[1];
                    String page = arr[2].equalsIgnoreCase("null") ? "" : arr[2];
                    aaa.put("guideImgUrl",imgUrl);
                    aaa.put("guideCode",code);
                    aaa.put("guidePage",page);
                } else {
                    aaa.put("guideImgUrl","");
                    aaa.put("guideCode","");
                    aaa.put("guidePage","");
                }

            }else if (model.getQuestionType().equalsIgnoreCase("160")) {
                ArrayList surveyLists =  new ArrayList();
                if (model.getAnswers() != null && !model.getAnswers().trim().equalsIgnoreCase("") && !model.getAnswers().trim().isEmpty() ) {

                    // Entries are separated by ##@@##, and each entry is selectId#@#remark. For
                    // example, 3#@#good##@@##5 gives selectId 3 with remark good and selectId 5
                    // with an empty remark; a single entry without ##@@## is split the same way.
                    if (model.getAnswers().contains("##@@##")) {
                        String[] arr = Tools.trimArray(model.getAnswers().split("##@@##"));

                        for (int k = 0; k < arr.length; k++) {
                            System.out.println("----------arr k is "+arr[k]);
                            String[] childArr = arr[k].split("#@#");

                            Map surveyList = new HashMap();
                            surveyList.put( "selectId",childArr[0]);


                            if (childArr.length>1) {
                                surveyList.put("remark",childArr[1]);
                            } else {
                                surveyList.put("remark","");
                            }


                            surveyLists.add(surveyList);
                        }
                    } else {
                        String[] childArr = Tools.trimArray(model.getAnswers().split("#@#"));



                        Map surveyList = new HashMap();
                        surveyList.put( "selectId",childArr[0]);


                        if (childArr.length>1) {
                            surveyList.put("remark",childArr[1]);
                        } else {
                            surveyList.put("remark","");
                        }


                        surveyLists.add(surveyList);
                    }

                    aaa.put("surveyVal",surveyLists);
                } else {
                    // A blank answer sends surveyVal as an empty string rather than an empty list.
                    aaa.put("surveyVal","");
                }

            }else if (model.getQuestionType().equalsIgnoreCase("170")) {
                aaa.put("dragVal",model.getAnswers());
            }

            aaaaa.add(aaa);

        }

        // The answer list is serialized here and then serialized again inside the outer map, so
        // jsonData reaches the server as a string.
        String fstr = gson.toJson(aaaaa);

        Map aa = new HashMap();
        aa.put("jsonData",fstr);
        aa.put("paperType","USER_SIGN");
        aa.put("userSignId",MyApplication.getInstance().getMyExam().getId());
        aa.put("paperId",MyApplication.getInstance().getMyExam().getPaperId());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date currentDate = new Date();
        // The end time is the current moment formatted in the GMT+08 zone, whatever zone the
        // device uses.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+08"));
        aa.put("endDateVal",sdf.format(currentDate));
        aa.put("paperVer","");

        //考试开始时间
        ArrayList<StatusModel> examTimes =  Tools.selectExamTimeWithExamIdUserSignId(context,MyApplication.getInstance().getMyExam().getPaperId()+"",MyApplication.getInstance().getMyExam().getId()+"");
        // The start time comes from the first stored exam time row for this paper and exam, in
        // milliseconds, formatted in the same pattern as the end time.
        aa.put("startDateVal",DateTools.longToString(Long.parseLong(examTimes.get(0).getStartTime()),"yyyy-MM-dd HH:mm:ss"));
        aa.put("uid",Tools.getLoginUser(context).getId());

        // userPaperUuid joins start time, paperId, exam id and user id with no separator. For
        // example, 1000, 12, 34 and 56 give 1000123456.
        aa.put("userPaperUuid",examTimes.get(0).getStartTime()+MyApplication.getInstance().getMyExam().getPaperId()+MyApplication.getInstance().getMyExam().getId()+Tools.getLoginUser(context).getId());

        String params = gson.toJson(aa);
        System.out.println("--------jsonParams is "+params);

        // The file is named by the exam id. uploadFile later sends the file at filesDir/<exam
        // id>.txt, so the same id links the two steps.
        Tools.writeFileData(context,MyApplication.getInstance().getMyExam().getId()+"",params);
        // The upload starts only after the write, because uploadFile sends the file rather than
        // the in-memory string.
        getOSS(NewExamFinishedActivity.this);

    }

    /**
     * Fetches temporary storage credentials. On code 0 they are saved and the upload runs on a new
     * thread. A non-zero code or a transport failure calls Tools.getToken instead, and a response
     * with a null body does nothing further.
     */
    public void getOSS(Context context) {
        WebSocketService.sendMessage(WebSocketService.HEART,"NewExamFinishedActivity /api/app/v1/oss/stsInfo ",null,-1);

        System.out.println("usermodel is "+Tools.getLoginUser(context));
        String time = System.currentTimeMillis()+"";
        // The key is the first 16 characters of the MD5 of the user token plus the current
        // millisecond time. It encrypts the request body and is given to the response converter,
        // and the same time string is sent as a header and passed to getSignature.
        String key = EncryptUtils.md5(Tools.getLoginUser(context).getToken()+time).substring(0,16);
        PostRequest_Interface countryListRequestInterface = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                    .addConverterFactory(CustomGsonConverterFactory.create(key))
                    .build()
                    .create(PostRequest_Interface.class);

        Map<String, Object> params = new HashMap<>();
        params.put("uid",Tools.getLoginUser(context).getId());
        Gson gson = new Gson();
        String json = gson.toJson(params);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(json,key));
        System.out.println("getSignature(context,time) is "+ Tools.getSignature(context,time));
        Call<StsInfoResult> call = countryListRequestInterface.stsInfo(Tools.getLoginUser(context).getToken(), Tools.getAppName(context), URLUtils.AccessKeyId,URLUtils.ENV, Tools.getVersionName(context),time, Tools.getSignature(context,time),requestBody);

        call.enqueue(new retrofit2.Callback<StsInfoResult>() {
            @Override
            public void onResponse(Call<StsInfoResult> call, Response<StsInfoResult> response) {
                if (response.body() != null) {
                    // The response code is a string, parsed as an int, and 0 means success.
                    if (Integer.parseInt(response.body().getCode()) == 0) {

                        // Retrofit delivers Android callbacks on the main thread, and uploadFile
                        // blocks until the transfer ends, so the work moves to a new thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                WebSocketService.sendMessage(WebSocketService.HEART,"NewExamFinishedActivity /api/app/v1/oss/stsInfo success ",null,-1);
                                System.out.println("getOSS is "+response.body().getData());
                                SharedPreferences preferences = context.getSharedPreferences("userData", MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("accessKeyId",response.body().getData().getAccessKeyId());
                                editor.putString("accessKeySecret",response.body().getData().getAccessKeySecret());
                                editor.putString("expiration",response.body().getData().getExpiration());
                                editor.putString("requestId",response.body().getData().getRequestId());
                                editor.putString("securityToken",response.body().getData().getSecurityToken());
                                editor.putString("bucket",response.body().getData().getBucket());
                                editor.putString("endpoint",response.body().getData().getEndpoint());
                                editor.putString("url",response.body().getData().getUrl());
                                // The values are committed and then read back, so uploadFile
                                // receives exactly what is stored. Endpoint, bucket and url stay
                                // in preferences for uploadFile to read.
                                editor.commit();

                                SharedPreferences preferences2 = context.getSharedPreferences("userData", MODE_PRIVATE);
                                String accessKeyId = preferences2.getString("accessKeyId","");
                                String accessKeySecret = preferences2.getString("accessKeySecret","");
                                String expiration = preferences2.getString("expiration","");
                                String requestId = preferences2.getString("requestId","");
                                String securityToken = preferences2.getString("securityToken","");

                                String savePath = context.getFilesDir().getPath();
                                // savePath is the app's internal files directory and dir is empty,
                                // so the object key becomes OSSNAME followed by
                                // paperId/id/answer.txt.
                                uploadFile(context,accessKeyId,accessKeySecret,securityToken,MyApplication.getInstance().getMyExam().getPaperId()+"",MyApplication.getInstance().getMyExam().getId()+"",savePath,"");
                            }
                        }).start();

                    } else {
                        // A non-zero code is reported over the websocket and Tools.getToken is
                        // called; getOSS is not called again from here.
                        WebSocketService.sendMessage(WebSocketService.HEART,"NewExamFinishedActivity /api/app/v1/oss/stsInfo error "+response.body().getCode(),null,-1);
                    Tools.getToken(context);
                    }
                }
            }

            @Override
            public void onFailure(Call<StsInfoResult> call, Throwable t) {

                // A transport failure is handled like a non-zero code: it is logged over the
                // websocket and Tools.getToken is called.
                WebSocketService.sendMessage(WebSocketService.HEART,"NewExamFinishedActivity /api/app/v1/oss/stsInfo onFailure "+t,null,-1);
                Tools.getToken(context);

            }
        });

    }

    /**
     * Uploads savePath/<id>.txt as OSSNAME+dir+paperId/id/answer.txt in 1 MiB parts with a private
     * object ACL. Endpoint, bucket and base URL come from preferences, falling back to the
     * URLUtils defaults when getOSS has not stored them. The calling thread stays blocked until
     * the upload ends.
     */
    public void uploadFile(Context context,String AccessKeyId, String SecretKeyId, String SecurityToken, String paperId ,String id, String savePath, String dir) {
        WebSocketService.sendMessage(WebSocketService.UPLOAD_OSS,"NewExamFinishedActivity UPLOAD_OSS",null,-1);

        SharedPreferences preferences =  context.getSharedPreferences("userData", MODE_PRIVATE);
        String endpoint      = preferences.getString("endpoint",URLUtils.ENDPOINT);
        String bucket      = preferences.getString("bucket",URLUtils.BUCKET);
        String baseUrl      = preferences.getString("url",URLUtils.OSSURL);
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(AccessKeyId,SecretKeyId, SecurityToken);
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(60000); // 连接超时
        conf.setSocketTimeout(60000); // socket超时
        conf.setMaxConcurrentRequest(5); // 最大并发请求数
        conf.setMaxErrorRetry(3); // 失败后最大重试次数

        // A new client is built on every call from the credential triple passed in, not from
        // values in preferences.
        OSSClient oss = new OSSClient(context, endpoint, credentialProvider, conf);
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setHeader("x-oss-object-acl", "private");
        // url is only printed; the request uses the bucket and object key given to
        // MultipartUploadRequest.
        String baseUrlStr = "/"+URLUtils.OSSNAME+dir+paperId+"/"+id+"/answer.txt";
        String url = baseUrl+baseUrlStr;
        System.out.println("-------------uploadUrl is "+url);




        MultipartUploadRequest put =  new MultipartUploadRequest(bucket, URLUtils.OSSNAME+dir+paperId+"/"+id + "/answer.txt", savePath+"/" + id + ".txt", metadata);
        //设置分片大小
        put.setPartSize(1024*1024);


        put.setProgressCallback(new OSSProgressCallback<MultipartUploadRequest>() {
            @Override
            public void onProgress(MultipartUploadRequest request, long currentSize, long totalSize) {
                Message message = new Message();
                message.what = 1;
                HashMap hashMap  =new HashMap();
                hashMap .put("currentSize",currentSize);
                hashMap .put("totalSize",totalSize);
                message.obj = hashMap;
                handler.sendMessage(message);

                // Completion is judged from progress. Once currentSize reaches totalSize, the bar
                // is filled and uploadSocketFile runs on this callback's thread, where it waits
                // for its own upload.
                if (currentSize>=totalSize) {
                    Message message2 = new Message();
                    message2.what = 2;
                    handler.sendMessage(message2);

                    System.out.println("上传完成-------------------finished®");

                    uploadSocketFile(context,AccessKeyId,SecretKeyId,SecurityToken,MyApplication.getInstance().getMyExam().getPaperId()+"",MyApplication.getInstance().getMyExam().getId()+"",savePath,"");

                }

            }
        });

        // onSuccess only reports UPLOAD_OSS_SUCCESS over the websocket; the visible completion
        // comes from the progress callback.
        OSSAsyncTask task = oss.asyncMultipartUpload(put, new OSSCompletedCallback<MultipartUploadRequest, CompleteMultipartUploadResult>() {
            @Override
            public void onSuccess(MultipartUploadRequest request, CompleteMultipartUploadResult result) {
                OSSLog.logInfo(result.getServerCallbackReturnBody());

                WebSocketService.sendMessage(WebSocketService.UPLOAD_OSS_SUCCESS,"NewExamFinishedActivity UPLOAD_OSS_SUCCESS ",null,-1);
            }

            @Override
            public void onFailure(MultipartUploadRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // 请求异常
                String info = serviceException != null ? serviceException.getRawMessage() : String.valueOf(clientExcepion);
                OSSLog.logError(info);
                WebSocketService.sendMessage(WebSocketService.UPLOAD_OSS_ERROR,"NewExamFinishedActivity UPLOAD_OSS_ERROR "+info,null,-1);
                // Each failure fetches new credentials and restarts the whole upload while the
                // screen is open. There is no retry counter here.
                if (!NewExamFinishedActivity.this.isFinishing() && !NewExamFinishedActivity.this.isDestroyed()) {
                    getOSS(context);
                }
            }
        });

        // Keeps the thread started in getOSS busy until this multipart task ends.
        task.waitUntilFinished();
    }


    /**
     * Uploads the websocket log from savePath/<exam dir>/socket.txt under a key containing the
     * current millisecond time, so calls made in different milliseconds create separate objects
     * rather than overwriting one. Progress is ignored, and failures are only logged when a
     * service exception is present.
     */
    public void uploadSocketFile(Context context,String AccessKeyId, String SecretKeyId, String SecurityToken, String paperId ,String id, String savePath, String dir) {


        SharedPreferences preferences =  context.getSharedPreferences("userData", MODE_PRIVATE);
        String endpoint      = preferences.getString("endpoint",URLUtils.ENDPOINT);
        String bucket      = preferences.getString("bucket",URLUtils.BUCKET);
        String baseUrl      = preferences.getString("url",URLUtils.OSSURL);
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(AccessKeyId,SecretKeyId, SecurityToken);
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(60000); // 连接超时
        conf.setSocketTimeout(60000); // socket超时
        conf.setMaxConcurrentRequest(5); // 最大并发请求数
        conf.setMaxErrorRetry(3); // 失败后最大重试次数

        OSSClient oss = new OSSClient(context, endpoint, credentialProvider, conf);
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setHeader("x-oss-object-acl", "private");
        long timestamp = System.currentTimeMillis();
        String baseUrlStr = "/"+URLUtils.OSSNAME+dir+paperId+"/"+id+"/socket_log_"+timestamp+".txt";
        String url = baseUrl+baseUrlStr;
        System.out.println("-------------uploadUrl is "+url);




        MultipartUploadRequest put =  new MultipartUploadRequest(bucket, URLUtils.OSSNAME+dir+paperId+"/"+id + "/socket_log_"+timestamp+".txt", savePath+"/"+ MyApplication.getInstance().getMyExam().getDir()+"/socket.txt", metadata);
        //设置分片大小
        put.setPartSize(1024*1024);


        put.setProgressCallback(new OSSProgressCallback<MultipartUploadRequest>() {
            @Override
            public void onProgress(MultipartUploadRequest request, long currentSize, long totalSize) {

            }
        });

        OSSAsyncTask task = oss.asyncMultipartUpload(put, new OSSCompletedCallback<MultipartUploadRequest, CompleteMultipartUploadResult>() {
            @Override
            public void onSuccess(MultipartUploadRequest request, CompleteMultipartUploadResult result) {
                OSSLog.logInfo(result.getServerCallbackReturnBody());
            }

            @Override
            public void onFailure(MultipartUploadRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // 请求异常
                if (serviceException != null) {
                    OSSLog.logError(serviceException.getRawMessage());
                }

            }
        });
        // Blocks its caller, which is the answer upload's progress callback, until the log upload
        // ends.
        task.waitUntilFinished();

    }


    /**
     * Leaves with finish alone, without the cleanup in finishBtnClick, so the stored answers and
     * files stay in place.
     */
    public void backBtnClicked(View v) {
        WebSocketService.sendMessage(WebSocketService.HEART,"NewExamFinishedActivity backBtn OnClick",null,-1);
        finish();
    }

    @Override
    protected void onStop() {
        WebSocketService.sendMessage(WebSocketService.HEART,"NewExamFinishedActivity onStop",null,-1);
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key, the superclass handler is skipped and false is returned; other keys
        // take the normal path.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }



}
