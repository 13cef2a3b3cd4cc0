package com.aldetia.artplatform.ui.test;

import android.app.Dialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.Exam;
import com.aldetia.artplatform.ui.exam.WebSocketService;
import com.aldetia.artplatform.ui.model.StatusModel;
import com.aldetia.artplatform.ui.newexam.NewExamFinishedActivity;
import com.aldetia.artplatform.ui.result.SaveUserPaperResult;
import com.aldetia.artplatform.ui.utils.CustomGsonConverterFactory;
import com.aldetia.artplatform.ui.utils.DateTools;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.LoadDialogUtils;
import com.aldetia.artplatform.ui.utils.PostRequest_Interface;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.google.gson.Gson;

import io.agora.advancedvideo.rawdata.MediaDataAudioObserver;
import io.agora.advancedvideo.rawdata.MediaDataVideoObserver;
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
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class LiveActivity<Int> extends RtcBaseActivity implements Thread.UncaughtExceptionHandler, MediaDataAudioObserver, MediaDataVideoObserver, LiveFinishCallback {

    private Dialog mDialog;

    /**
     * Hides the text view and its back button, leaving the list visible.
     */
    public void backtoBoardcastList(View view) {
        ((ScrollView) findViewById(R.id.boardcast_text_scrollview)).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.boardcast_backtolist_button)).setVisibility(View.GONE);
    }

    /**
     * Hides both the text view and the whole list panel.
     */
    public void closeBoardcastList(View view) {
        ((ScrollView) findViewById(R.id.boardcast_text_scrollview)).setVisibility(View.GONE);
        ((RelativeLayout) findViewById(R.id.boardcast_list_layout)).setVisibility(View.GONE);
    }

    /**
     * Copies locally stored answers onto the current exam list, then submits the whole list.
     */
    public void sortData() {

        ArrayList<StatusModel> status = Tools.selectWithExamId(this, MyApplication.getInstance().getMyExam().getExamModel().getbId() + "", MyApplication.getInstance().getMyExam().getId() + "");
        ArrayList<Exam> exams1 = new ArrayList<Exam>();
        ArrayList<Exam> exams = MyApplication.getInstance().getMyExam().getNewExam().getExams();
        for (int i = 0; i < exams.size(); i++) {
            for (int j = 0; j < status.size(); j++) {
                // An exam matches a stored status only when both questionId and bId agree,
                // ignoring case. The first match wins. Exams with no match keep whatever answers
                // they already had.
                if (exams.get(i).getQuestionId().equalsIgnoreCase(status.get(j).getQuestionId()) && exams.get(i).getbId().equalsIgnoreCase(status.get(j).getbId())) {
                    exams.get(i).setAnswers(status.get(j).getAnswers());
                    break;
                }
            }
        }
        for (int i = 0; i < exams.size(); i++) {
            System.out.println("---------------------exams size is " + exams.get(i).getAnswers());
        }
        submitData(exams);
    }

    /**
     * Builds one answer map per exam and sends them all in a single saveUserPaper request. Each
     * map has the common fields plus a type-specific answer field chosen by the question type
     * code.
     */
    public void submitData(ArrayList<Exam> exams) {

        // The submit notice is sent before the request is built, so it fires even if the request
        // never completes.
        WebSocketService.sendMessage(WebSocketService.SUBMIT, "NewExamNoSlideSubmitActivity /api/app/paper/saveUserPaper", null, -1);
        ArrayList<StatusModel> status = Tools.selectExamTimeWithExamIdUserSignId(this, MyApplication.getInstance().getMyExam().getExamModel().getbId() + "", MyApplication.getInstance().getMyExam().getId() + "");
        // Needs at least one stored time record for this paper and sign. getStartTime must be
        // epoch milliseconds in text form.
        String startDate = DateTools.longToString(Long.parseLong(status.get(0).getStartTime()), "yyyy-MM-dd HH:mm:ss");
        finishmDialog = LoadDialogUtils.createLoadingDialog(this, "");
        String timestamp = System.currentTimeMillis() + "";
        // The same timestamp feeds the IV, the request header and the signature, so all three must
        // come from this one value. The IV is the first 16 hex characters of md5(token +
        // timestamp). The response converter is built with the same IV.
        String initialVector = EncryptUtils.md5(Tools.getLoginUser(this).getToken() + timestamp).substring(0, 16);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(initialVector))
                .build();
        // 创建 网络请求接口 的实例
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Map<String, Object> map = null;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The end time is always formatted in GMT+08, whatever the device time zone.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+08"));
        String endDate = simpleDateFormat.format(new Date());
        for (int i = 0; i < exams.size(); i++) {
            Exam exam = exams.get(i);
            map = new HashMap<String, Object>();
            map.put("paperQuestionId", exam.getbId());
            map.put("questionId", exam.getQuestionId());
            map.put("questionVer", exam.getQuestionListModel().getQuestionVer());
            String questionType = exam.getQuestionListModel().getQuestionDto().getTypeCode();
            map.put("questionType", exam.getQuestionListModel().getQuestionDto().getTypeCode());
            if (questionType.equalsIgnoreCase("10") || questionType.equalsIgnoreCase("12") || questionType.equalsIgnoreCase("11")) {
                map.put("selectIds", exam.getAnswers());
            } else if (questionType.equalsIgnoreCase("20")) {
                map.put("writeImgUrl", exam.getAnswers());
            } else if (questionType.equalsIgnoreCase("30")) {
                map.put("singAudioUrl", exam.getAnswers());
            } else if (questionType.equalsIgnoreCase("40")) {
                map.put("textVideoUrl", exam.getAnswers());
            } else if (questionType.equalsIgnoreCase("50")) {
                // If the answer is only "#@#" separators and spaces, it is sent as "". For
                // example, "#@# #@#" counts as nothing filled in.
                if (exam.getAnswers() != null && !exam.getAnswers().trim().equalsIgnoreCase("") && !exam.getAnswers().trim().isEmpty()) {
                    if (exam.getAnswers().replace("#@#", " ").trim().isEmpty()) {
                        map.put("fillBlankVal", "");
                    } else
                        map.put("fillBlankVal", exam.getAnswers());
                } else {
                    map.put("fillBlankVal", "");
                }
            } else if (questionType.equalsIgnoreCase("60")) {
                String answer = exam.getAnswers();
                if (answer != null && !answer.trim().equalsIgnoreCase("") && !answer.trim().isEmpty()) {
                    // Each value is an absolute tap time; offsets are sent relative to the first
                    // one. For example, "1000,1250,1600" gives "250,600,": the first tap (offset
                    // 0) and any earlier time are dropped, and a trailing comma is left. With a
                    // single value, start stays 0, so "1500" gives "1500,".
                    String[] values = exam.getAnswers().split(",");
                    long start = 0;
                    if (values.length > 1)
                        start = Long.parseLong(values[0]);
                    String rhythmBeatVal = "";
                    for (int j = 0; j < values.length; j++) {
                        long temp = Long.parseLong(values[j]);
                        if (temp >= start && (temp - start) != 0) {
                            rhythmBeatVal += (temp - start) + ",";
                        }
                    }
                    map.put("rhythmBeatVal", rhythmBeatVal);
                } else {
                    map.put("rhythmBeatVal", answer);
                }
            } else if (questionType.equalsIgnoreCase("61")) {
                map.put("rhythmSingAudioUrl", exam.getAnswers());
            } else if (questionType.equalsIgnoreCase("70")) {
                map.put("drawImgUrl", exam.getAnswers());
            } else if (questionType.equalsIgnoreCase("91")) {
                if (exam.getAnswers() != null && !exam.getAnswers().trim().equalsIgnoreCase("") && !exam.getAnswers().trim().isEmpty()) {
                    System.out.println("------------exam.getAnswers() is " + exam.getAnswers());
                    Gson gson = new Gson();
                    // Gson reads untyped JSON numbers as Double, which is why selectId is cast to
                    // Double. answerId is parsed from its string form, so it may arrive as either
                    // a number or a string.
                    List<Map> answerList = gson.fromJson(exam.getAnswers(), ArrayList.class);
                    System.out.println("------------answerList is " + answerList.size());
                    List<Map> aList = new ArrayList<Map>();
                    for (int l = 0; l < answerList.size(); l++) {
                        Map map_ = answerList.get(l);
                        int selectId = ((Double) map_.get("selectId")).intValue();
                        int answerId = Double.valueOf(Double.parseDouble(map_.get("answerId") + "")).intValue();
                        String answerIds = "" + answerId;
                        // merge later entries with the same selectId into this one
                        for (int j = l + 1; j < answerList.size(); j++) {
                            Map map_j = answerList.get(j);
                            int selectId_j = ((Double) map_j.get("selectId")).intValue();
                            answerId = Double.valueOf(Double.parseDouble(map_j.get("answerId") + "")).intValue();
                            if (selectId == selectId_j) {
                                answerIds += "," + answerId;
                                answerList.remove(j);
                                j--;
                            }
                        }
                        Map<String, Object> allMap = new HashMap<String, Object>();
                        allMap.put("selectId", selectId);
                        allMap.put("answerIds", answerIds);
                        aList.add(allMap);
                        System.out.println("-------selectId is " + selectId + " answerId is" + answerIds);
                    }
                    Map<String, Object> allMap = new HashMap<String, Object>();
                    allMap.put("left", aList);
                    String jsonAnswer = gson.toJson(allMap);
                    System.out.println("-------------jsonAnswer is " + jsonAnswer);
                    map.put("connectVal", jsonAnswer);
                } else {
                    map.put("connectVal", exam.getAnswers());
                }
            } else if (questionType.equalsIgnoreCase("130")) {
                map.put("declaimUrl", exam.getAnswers());
            } else if (questionType.equalsIgnoreCase("80")) {
                map.put("answer", exam.getAnswers());
            } else if (questionType.equalsIgnoreCase("150")) {
                map.put("beatVal", exam.getAnswers());
            } else if (questionType.equalsIgnoreCase("140")) {
                if (exam.getAnswers() != null && !exam.getAnswers().trim().equalsIgnoreCase("") && !exam.getAnswers().trim().isEmpty()) {
                    // The answer must hold three "@@@"-separated parts: image URL, code and page,
                    // in that order. A literal "null" in any part is sent as "".
                    String[] values = exam.getAnswers().split("@@@");
                    map.put("guideImgUrl", values[0].equalsIgnoreCase("null") ? "" : values[0]);
                    map.put("guideCode", values[1].equalsIgnoreCase("null") ? "" : values[1]);
                    map.put("guidePage", values[2].equalsIgnoreCase("null") ? "" : values[2]);
                } else {
                    map.put("guideImgUrl", "");
                    map.put("guideCode", "");
                    map.put("guidePage", "");
                }
            } else if (questionType.equalsIgnoreCase("160")) {
                ArrayList<Map<String, String>> values = new ArrayList<>();
                if (exam.getAnswers() != null && !exam.getAnswers().trim().equalsIgnoreCase("") && !exam.getAnswers().trim().isEmpty()) {
                    // Several entries are separated by "##@@##", and each entry is
                    // "selectId#@#remark". For example, "3#@#ok##@@##5" gives [{selectId:3,
                    // remark:ok}, {selectId:5, remark:""}]. A missing remark is sent as "".
                    if (exam.getAnswers().contains("##@@##")) {
                        String[] arr = exam.getAnswers().split("##@@##");
                        arr = Tools.trimArray(arr);
                        for (int k = 0; k < arr.length; k++) {
                            System.out.println("----------arr k is " + arr[k]);
                            String[] arr_ = arr[k].split("#@#");
                            Map<String, String> mapList = new HashMap<String, String>();
                            mapList.put("selectId", arr_[0]);
                            if (arr_.length > 1)
                                mapList.put("remark", arr_[1]);
                            else
                                mapList.put("remark", "");
                            values.add(mapList);
                        }
                    } else {
                        String[] arr_ = exam.getAnswers().split("#@#");
                        arr_ = Tools.trimArray(arr_);
                        Map<String, String> mapList = new HashMap<String, String>();
                        mapList.put("selectId", arr_[0]);
                        if (arr_.length > 1)
                            mapList.put("remark", arr_[1]);
                        else
                            mapList.put("remark", "");
                        values.add(mapList);
                    }
                    map.put("surveyVal", values);
                } else {
                    // An empty answer sends "" instead of an empty list.
                    map.put("surveyVal", "");
                }
            } else if (questionType.equalsIgnoreCase("170")) {
                map.put("dragVal", exam.getAnswers());
            }
            // Types not listed above still add a map, holding only the common fields.
            list.add(map);
        }
        System.out.println("list size is" + exams.size());
        Gson gson = new Gson();
        String jsonData = gson.toJson(list);
        System.out.println("--------------------jsonData is " + jsonData);
        Map<String, Object> allMap = new HashMap<String, Object>();
        allMap.put("jsonData", jsonData);
        allMap.put("paperType", "USER_SIGN");
        allMap.put("userSignId", MyApplication.getInstance().getMyExam().getId());
        allMap.put("examStatus", null);

        allMap.put("paperId", MyApplication.getInstance().getMyExam().getExamModel().getbId());
        allMap.put("endDateVal", endDate);
        allMap.put("paperVer", MyApplication.getInstance().getMyExam().getExamModel().getPaperVer());
        allMap.put("startDateVal", startDate);
        allMap.put("uid", Tools.getLoginUser(this).getId());
        // Built only from start time, paper id, sign id and user id, so resubmitting the same
        // sitting yields the same value.
        allMap.put("userPaperUuid", status.get(0).getStartTime() + MyApplication.getInstance().getMyExam().getExamModel().getbId() + MyApplication.getInstance().getMyExam().getId() + Tools.getLoginUser(this).getId());
        String jsonString = gson.toJson(allMap);
        System.out.println("------------------jsonData is " + jsonString);
        // The JSON is AES-encrypted with the IV derived above before it is sent. Its jsonData
        // field is itself a JSON string, so the answers are encoded twice.
        RequestBody requestBody = RequestBody.create(MediaType.
                        parse("application/json; charset=utf-8")
                , Tools.JsonToAesParams(jsonString, initialVector));
        Call<SaveUserPaperResult> call = request.saveUserPaper(Tools.getLoginUser(this).getToken(), URLUtils.APP_NAME, URLUtils.AccessKeyId, URLUtils.ENV, Tools.getVersionName(this), timestamp, Tools.getSignature(this, timestamp), requestBody);
        call.enqueue(new Callback<SaveUserPaperResult>() {
            @Override
            public void onResponse(Call<SaveUserPaperResult> call, Response<SaveUserPaperResult> response) {
                LoadDialogUtils.closeDialog(finishmDialog);
                // A null body only closes the loading dialog; no message is shown.
                if (response.body() != null) {
                    // Code 0 is success and opens the finished screen. Any other code reports the
                    // server error.
                    if (Integer.parseInt(response.body().getCode()) == 0) {

                        WebSocketService.sendMessage(WebSocketService.SUBMIT_SUCCESS, "LiveActivity /api/app/paper/saveUserPaper success To NewExamFinishedActivity" + response.body().getCode(), null, -1);
                        Intent intent = new Intent(LiveActivity.this, NewExamFinishedActivity.class);
                        LiveActivity.this.startActivity(intent);
                    } else {
                        WebSocketService.sendMessage(WebSocketService.SUBMIT_ERROR, "LiveActivity /api/app/paper/saveUserPaper error" + response.body().getCode(), null, -1);
                        Tools.resultErrorMessage(response, LiveActivity.this);
                    }
                }
            }

            @Override
            public void onFailure(Call<SaveUserPaperResult> call, Throwable t) {
                WebSocketService.sendMessage(WebSocketService.SUBMIT_ERROR, "LiveActivity /api/app/paper/saveUserPaper onFailure " + t, null, -1);
                LoadDialogUtils.closeDialog(finishmDialog);
                // Unlike onResponse, a failure also closes mDialog.
                LoadDialogUtils.closeDialog(mDialog);
                Tools.connectFailure(LiveActivity.this);
            }
        });
    }
    /**
     * Replaced on every submit, so only the latest loading dialog is closed by the callbacks.
     */
    private Dialog finishmDialog;
    /**
     * This dialog cannot be cancelled. Confirming ends recording and closes the activity.
     */
    public void finishDialog() {
        View textEntryView = LayoutInflater.from(this).inflate(R.layout.two_btn_dialog_layout, null, false);
        final AlertDialog finishDialog = new AlertDialog.Builder(this).setView(textEntryView).create();
        finishDialog.setCancelable(false);
        ((ImageView) textEntryView.findViewById(R.id.dialog_image)).setImageDrawable(Tools.getThemeDrawable(this, R.attr.finishDialogImage));
        TextView textAlertTitle = (TextView) textEntryView.findViewById(R.id.alert_Title_text);
        textAlertTitle.setText("点击结束考试后不可再进行视频录制，视为考试结束。");
        TextView cancelButton = (TextView) textEntryView.findViewById(R.id.btn_cancel_high_opion);
        cancelButton.setText("返回");
        TextView submitButton = (TextView) textEntryView.findViewById(R.id.btn_agree_high_opion);
        submitButton.setText("结束考试并上传");

        cancelButton.setOnClickListener(new View.OnClickListener() {//取消
            @Override
            public void onClick(View v) {
                finishDialog.dismiss();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {//确定
            @Override
            public void onClick(View v) {
                // Recording is stopped before finish(), so it ends while the activity is still
                // alive.
                stopVideoRecord();
                finishDialog.dismiss();
                finish();
            }
        });
        finishDialog.show();
        // The width is set after show(). It is 6/7 of the display width, with integer division
        // first: 1080 / 7 = 154, times 6 = 924.
        finishDialog.getWindow().setLayout(getWindowManager().getDefaultDisplay().
                getWidth() / 7 * 6, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    AlertDialog recordPointDialog;

    /**
     * Any open instance is dismissed first, so only one re-record prompt is shown at a time. This
     * one can be cancelled, unlike the finish dialog. Confirming opens the second confirmation.
     */
    public void recordPointDialog() {
        if (recordPointDialog != null) {
            recordPointDialog.dismiss();
            recordPointDialog = null;
        }
        View textEntryView = LayoutInflater.from(this).inflate(R.layout.two_btn_dialog_layout, null, false);
        recordPointDialog = new AlertDialog.Builder(this).setView(textEntryView).create();
        recordPointDialog.setCancelable(true);
        ImageView finishImage = (ImageView) textEntryView.findViewById(R.id.dialog_image);
        // The image is hidden, though its drawable is still set.
        finishImage.setVisibility(View.GONE);
        finishImage.setImageDrawable(Tools.getThemeDrawable(this, R.attr.finishDialogImage));
        TextView textAlertTitle = (TextView) textEntryView.findViewById(R.id.alert_Title_text);
        textAlertTitle.setText("请考生确认是否重新录制，重新录制后上次录制视频将被清空，且不可找回。确认重新录制请关注考试剩余时间，确保作答时间充裕");
        TextView cancelButton = (TextView) textEntryView.findViewById(R.id.btn_cancel_high_opion);
        cancelButton.setText("取消");
        cancelButton.setOnClickListener(new View.OnClickListener() {//取消
            @Override
            public void onClick(View v) {
                recordPointDialog.dismiss();
            }
        });
        TextView submitButton = (TextView) textEntryView.findViewById(R.id.btn_agree_high_opion);
        submitButton.setText("确认重新录制");
        submitButton.setOnClickListener(new View.OnClickListener() {//确定
            @Override
            public void onClick(View v) {
                recordPointDialog.dismiss();
                recordPointSecondDialog();
            }
        });
        recordPointDialog.show();
        recordPointDialog.getWindow().setLayout(getWindowManager().getDefaultDisplay().
                getWidth() / 7 * 6, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    AlertDialog recordPointSecondDialog;

}
