/*
 * Runs an exam's ordered steps one screen at a time: the step list arrives in the "list" Intent
 * extra and stepNum indexes into it. Showing a step goes through toStepNum, which stops the video
 * player and camera and clears both layouts before building the view class matching the step type.
 * Forward and back navigation first reports the step being left with stepAdd and then moves; the
 * web view and face detector steps drive the same navigation through their callbacks. Moving past
 * either end of the list, or pressing back, stops media and finishes the activity, and lifecycle
 * events and request outcomes go out as heartbeat messages through WebSocketService.
 */
package com.aldetia.artplatform.ui.exam;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.model.StepListModel;
import com.aldetia.artplatform.ui.model.StepModel;
import com.aldetia.artplatform.ui.result.BaseResult;
import com.aldetia.artplatform.ui.test.WebViewCallback;
import com.aldetia.artplatform.ui.utils.BaseActivity;
import com.aldetia.artplatform.ui.utils.CustomGsonConverterFactory;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.PostRequest_Interface;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class MissionActivity extends BaseActivity implements WebViewCallback,MissionFaceDetectorCallback {
    /**
     * Raw list of StepListModel entries taken from the Intent extra; every access casts its
     * elements.
     */
    private List stepList;
    /**
     * Index of the step on screen; prevButtonOnClicked can drop it to -1 just before the activity
     * finishes.
     */
    private int stepNum = 0;
    private MissionWebView missionWebView;
    private MissionPhotoView missionPhotoView;
    /**
     * Kept so stopPlayer can stop playback when the step changes or the activity pauses; null
     * while no video step is active.
     */
    private MissionVideoView missionVideoView;
    private MissionPdfView missionPdfView;
    /**
     * Kept so stopCamera can release the camera; null before a camera step opens and after
     * release.
     */
    private MissionCameraView missionCameraView;
    private MissionFaceDetectorView missionFaceDetectorView;
    private RelativeLayout mission_layout;
    private RelativeLayout mission_btn_layout;
    private Dialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mission);
        WebSocketService.sendMessage(WebSocketService.HEART, "MissionActivity onCreate", null, -1);
        // The activity needs this extra to be an examBeginListModel: its name becomes the title
        // and its step list drives navigation.
        StepModel.examBeginListModel stepModel = (StepModel.examBeginListModel)getIntent().getSerializableExtra("list");
        TextView mission_title_text = findViewById(R.id.mission_title_text);
        mission_title_text.setText(stepModel.getName());
        mission_layout = findViewById(R.id.mission_layout);
        mission_btn_layout = findViewById(R.id.mission_btn_layout);
        stepList = new ArrayList();
        stepList = stepModel.getStepList();
        stepNum = 0;
        // Starts at step 0 without calling stepAdd, so the first report to the server happens only
        // when the user leaves this step.
        toStepNum(stepNum);
    }

    /**
     * Step types are string codes compared without regard to case. The previous step's views are
     * removed first; an unrecognised code then shows nothing. Any index at or past the end closes
     * the activity.
     */
    public void toStepNum(int stepNum) {
        if (stepNum < stepList.size()) {
            // Stopping the player and camera before clearing the layouts ends the replaced step's
            // playback and camera use before its views are removed.
            stopPlayer();
            stopCamera();
            mission_layout.removeAllViews();
            mission_btn_layout.removeAllViews();
            StepListModel stepListModel = (StepListModel) stepList.get(stepNum);
            System.out.println( "------------stepListModel is " + stepListModel.toString());
            // Every step type fills mission_layout and mission_btn_layout except the web step,
            // which is given only the button layout.
            if(stepListModel.getStepType().equalsIgnoreCase("1")){ //web진행
                createMissionWebView(stepListModel);
            }else if(stepListModel.getStepType().equalsIgnoreCase("2")){ //촬영시험 시작
                createPhotoMission(stepListModel);
            }else if(stepListModel.getStepType().equalsIgnoreCase("3")){ //녹화시험 시작
                createVideoMission(stepListModel);
            }else if(stepListModel.getStepType().equalsIgnoreCase("4")){ //pdf
                createPdfMission(stepListModel);
            }else if(stepListModel.getStepType().equalsIgnoreCase("5")){ //camera
                createCameraMission(stepListModel);
            }else if(stepListModel.getStepType().equalsIgnoreCase("6")){ //face detector
                createFaceDetectorMission(stepListModel);
            }
        } else {
            backBtnClicked(null);
        }
    }

    public void createMissionWebView(StepListModel stepListModel){
        // Passes this activity as the WebViewCallback, so the page's next and previous actions
        // return through webViewToNextCallback and webViewToPrevCallback.
        missionWebView = new MissionWebView();
        missionWebView.createMissionWebView(this,stepListModel,mission_btn_layout,this);
    }

    public void createPhotoMission(StepListModel stepListModel){
        missionPhotoView = new MissionPhotoView(this,stepListModel,mission_layout,mission_btn_layout);
        missionPhotoView.initView();
    }

    public void createVideoMission(StepListModel stepListModel){
        missionVideoView = new MissionVideoView(this,stepListModel,mission_layout,mission_btn_layout);
        missionVideoView.initView();
    }

    public void createPdfMission(StepListModel stepListModel){
        missionPdfView = new MissionPdfView(this,stepListModel,mission_layout,mission_btn_layout);
        missionPdfView.initView();
    }

    public void createCameraMission(StepListModel stepListModel){
        missionCameraView = new MissionCameraView(this,stepListModel,mission_layout,mission_btn_layout);
        missionCameraView.initView();
    }

    public void createFaceDetectorMission(StepListModel stepListModel){
        // Passes this activity as the MissionFaceDetectorCallback, so a finished detection
        // advances through onFaceDetectorFinishCallback.
        missionFaceDetectorView = new MissionFaceDetectorView(this,stepListModel,mission_layout,mission_btn_layout,this);
        missionFaceDetectorView.initView();
    }

    /**
     * Decrements first, then reports the step being left at stepNum+1. Example: on step 2 the
     * index becomes 1, step 2 is reported and step 1 is shown; on step 0 the index becomes -1,
     * step 0 is reported and the activity finishes.
     */
    public void prevButtonOnClicked(View view) {
        stepNum--;
        if (stepNum >= 0) {
            stepAdd(stepNum+1);
            toStepNum(stepNum);
        } else {
            stepAdd(stepNum+1);
            backBtnClicked(null);
        }
    }

    /**
     * Increments first and reports the step just left at stepNum-1. Example: with three steps,
     * leaving step 1 reports 1 and shows 2; leaving step 2 makes the index 3, reports the last
     * step and finishes.
     */
    public void submit(View view) {
        stepNum++;
        if (stepNum < stepList.size()) {
            stepAdd(stepNum - 1);
            toStepNum(stepNum);
        } else {
            stepAdd(stepList.size() - 1);
            backBtnClicked(null);
        }
    }

    /**
     * Resets the play button, stops playback and drops the reference, so repeated calls from
     * toStepNum, onPause and backBtnClicked do nothing once the player is gone.
     */
    public void stopPlayer() {
        if(missionVideoView != null) {
            missionVideoView.resetPlayerButton();
            missionVideoView.stopVideo();
            missionVideoView = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Tools.getPersistentObject();
    }

    @Override
    public void onResume() {
        super.onResume();
        WebSocketService.sendMessage(WebSocketService.HEART, "MissionActivity onResume", null, -1);
        Tools.checkTokenExpiry(this);
    }

    @Override
    protected void onPause() {
        WebSocketService.sendMessage(WebSocketService.HEART, "MissionActivity onPause", null, -1);
        stopPlayer();
        stopCamera();
        super.onPause();
    }

    /**
     * Also called without a click from toStepNum, prevButtonOnClicked and submit, which pass null
     * for the view.
     */
    public void backBtnClicked(View view) {
        stopPlayer();
        stopCamera();
        WebSocketService.sendMessage(WebSocketService.HEART, "MissionActivity backBtn OnClick", null, -1);
        finish();
    }

    /**
     * Clears the reference after release so that a second call, for example onPause after a step
     * change, does nothing.
     */
    public void stopCamera() {
        if(missionCameraView != null) {
            missionCameraView.releaseCamera();
            missionCameraView = null;
        }
    }

    /**
     * Navigation rebuilds views, so it is posted to the main thread with runOnUiThread instead of
     * running on the thread the web view callback arrives on.
     */
    @Override
    public void webViewToNextCallback(View view) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                submit(view);
            }
        });
    }

    @Override
    public void webViewToPrevCallback(View view) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                prevButtonOnClicked(view);
            }
        });
    }

    /**
     * Reports one step as done to the step-add endpoint and, for media steps, records that step in
     * the exam's persisted step map. The request is sent asynchronously and its outcome only goes
     * to the heartbeat log, so navigation never waits for it or reacts to a failure.
     */
    public void stepAdd(int stepNum){
        WebSocketService.sendMessage(WebSocketService.HEART, "MissionActivity /api/app/step/add", null, -1);
        long timestamp = System.currentTimeMillis();
        // The per-request key is the first 16 characters of the MD5 string of token plus
        // timestamp; the same timestamp goes into the header and signature, and the key transforms
        // the body and is handed to the response converter.
        String token = Tools.getLoginUser(this).getToken()+""+timestamp;
        String md5Key = EncryptUtils.md5(token);
        String key =md5Key.substring(0, 16);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(key))
                .build();
        PostRequest_Interface p = retrofit.create(PostRequest_Interface.class);
        // 构建要发送请求的参数实体类
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("uid", Tools.getLoginUser(this).getId());
        params.put("paperId", MyApplication.getInstance().getMyExam().getPaperId());
        params.put("userSignId", MyApplication.getInstance().getMyExam().getId());
        // Pulls an index past the end back to the last step. Example: with four steps, index 4
        // becomes 3.
        if(stepNum>=stepList.size()){
            stepNum=stepNum-1;
        }
        params.put("stepId",  ((StepListModel) stepList.get(stepNum)).getId());
        // Types 2 to 6 send a fixed opInfo text and are saved in the step map; type 1 sends the
        // page's upload URL and selection instead; any other type sends no op fields.
        if (((StepListModel) stepList.get(stepNum)).getStepType().equalsIgnoreCase("2") || //촬영시험 시작
                ((StepListModel) stepList.get(stepNum)).getStepType().equalsIgnoreCase("3") || //녹화시험 시작
                ((StepListModel) stepList.get(stepNum)).getStepType().equalsIgnoreCase("4") || //pdf
                ((StepListModel) stepList.get(stepNum)).getStepType().equalsIgnoreCase("5") ||//camera
                ((StepListModel) stepList.get(stepNum)).getStepType().equalsIgnoreCase("6")) {//FaceDetector
            params.put("opInfo",  "已阅读");
            Map<String, StepListModel> stepMap = new HashMap<>();
            // The map file sits under SAVEPATH, named after the last path segment of the step JSON
            // URL plus .txt. Example: a URL ending in /abc.json reads SAVEPATH/abc.json.txt.
            // Without that file the map starts empty.
            if (Tools.fileIsExists(URLUtils.SAVEPATH + "/" + MyApplication.getInstance().getMyExam().getStepJsonModel().getUrl().substring(MyApplication.getInstance().getMyExam().getStepJsonModel().getUrl().lastIndexOf("/") + 1) + ".txt")) {
                String s = Tools.ReadTxtFile(URLUtils.SAVEPATH + "/" + MyApplication.getInstance().getMyExam().getStepJsonModel().getUrl().substring(MyApplication.getInstance().getMyExam().getStepJsonModel().getUrl().lastIndexOf("/") + 1) + ".txt");
                Gson gson = new Gson();
                stepMap = gson.fromJson(s, Map.class);
            }
            // Keyed by the step id as text, so revisiting a step replaces its entry instead of
            // adding a second one.
            stepMap.put(((StepListModel) stepList.get(stepNum)).getId() + "", (StepListModel) stepList.get(stepNum));
            MyApplication.getInstance().getMyExam().setStepMapModel(stepMap);
            // Writes the updated map back under a name built from the same URL segment, so the
            // next stepAdd call reads it again.
            Tools.persistentExamBeginList(this, new Gson().toJson(MyApplication.getInstance().getMyExam().getStepMapModel()), MyApplication.getInstance().getMyExam().getStepJsonModel().getUrl().substring(MyApplication.getInstance().getMyExam().getStepJsonModel().getUrl().lastIndexOf("/") + 1));
        }else if (((StepListModel) stepList.get(stepNum)).getStepType().equalsIgnoreCase("1")){//web진행
            // opUrl is sent only when the step has a non-blank imgUrl, and its value comes from
            // uploadUrl.
            if(((StepListModel) stepList.get(stepNum)).getImgUrl()!=null && !((StepListModel) stepList.get(stepNum)).getImgUrl().trim().equalsIgnoreCase("") && !((StepListModel) stepList.get(stepNum)).getImgUrl().trim().isEmpty()){
                params.put("opUrl", ((StepListModel) stepList.get(stepNum)).getUploadUrl().equalsIgnoreCase("")?"":((StepListModel) stepList.get(stepNum)).getUploadUrl());
            }
            if(((StepListModel) stepList.get(stepNum)).getSelectCode()!=null && !((StepListModel) stepList.get(stepNum)).getSelectCode().trim().equalsIgnoreCase("") && !((StepListModel) stepList.get(stepNum)).getSelectCode().trim().isEmpty()){
                // A selectCode holding the literal text null, in any case, is sent as an empty
                // string.
                params.put("opInfo", ((StepListModel) stepList.get(stepNum)).getSelectCode().equalsIgnoreCase("null")?"":((StepListModel) stepList.get(stepNum)).getSelectCode());
            }
        }
        String requestJson = new Gson().toJson(params);
        System.out.println("-----------jsonParams is " + requestJson);
        // The JSON is passed through Tools.JsonToAesParams with the per-request key before it
        // becomes the request body.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),Tools.JsonToAesParams(requestJson, key));
        Call<BaseResult> call = p.stepAdd(Tools.getLoginUser(this).getToken(),URLUtils.APP_NAME,URLUtils.AccessKeyId,URLUtils.ENV,Tools.getVersionName(this),timestamp+"",Tools.getSignature(this,timestamp+""),body);
        call.enqueue(new Callback<BaseResult>() {
            @Override
            public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                System.out.println("-------------stepAdd");
                WebSocketService.sendMessage(WebSocketService.HEART, "MissionActivity /api/app/step/add success " , null, -1);
            }

            @Override
            public void onFailure(Call<BaseResult> call, Throwable t) {
                WebSocketService.sendMessage(WebSocketService.HEART, "MissionActivity /api/app/step/add onFailure " + t , null, -1);
            }
        });
    }

    /**
     * Advances directly through submit, reporting the face detection step and moving on, without
     * posting to the UI thread.
     */
    @Override
    public void onFaceDetectorFinishCallback() {
        submit(null);
    }
}
