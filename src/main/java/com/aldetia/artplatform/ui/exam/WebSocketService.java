/*
 * Runs one static WebSocket session for an exam and submits the answer sheet when the server asks
 * for it. openWebSocketService must run first: it sets appContext, registers the battery receiver
 * and starts the manager, whose listener builds the shared webSocketModel on connect. The listener
 * sends incoming text to readMessage and answers pongs with heartbeats. sendMessage stamps that
 * shared model with opCode, device state and an exam snapshot, sends it and appends it to
 * socket.txt. readMessage forwards server commands to the current activity, skipping uuids already
 * handled; the hand-in command goes through sortData into submitData, which posts an encrypted
 * saveUserPaper request and retries on failure.
 */
package com.aldetia.artplatform.ui.exam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.model.StatusModel;
import com.aldetia.artplatform.ui.model.WebSocketModel;
import com.aldetia.artplatform.ui.newexam.NewExamFinishedActivity;
import com.aldetia.artplatform.ui.result.SaveUserPaperResult;
import com.aldetia.artplatform.ui.result.SocketReadMessageResult;
import com.aldetia.artplatform.ui.test.LiveActivity;
import com.aldetia.artplatform.ui.test.TestBGActivity;
import com.aldetia.artplatform.ui.utils.CustomGsonConverterFactory;
import com.aldetia.artplatform.ui.utils.DateTools;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.MyActivityManager;
import com.aldetia.artplatform.ui.utils.PostRequest_Interface;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.google.gson.Gson;
import com.zhangke.websocket.SocketListener;
import com.zhangke.websocket.WebSocketHandler;
import com.zhangke.websocket.WebSocketManager;
import com.zhangke.websocket.WebSocketSetting;
import com.zhangke.websocket.response.ErrorResponse;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.java_websocket.framing.Framedata;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * All state is static and shared by every caller, so only one session exists at a time; the String
 * constants are the opCode values compared against incoming messages or passed to sendMessage.
 */
public class WebSocketService {
    /**
     * Set by openWebSocketService and used for receiver registration, Tools lookups and file
     * paths; it is null until the first open.
     */
    public static Context appContext;
    public static String HEART = "0";
    public static String EXIT_ROOM = "99";
    public static String JOIN_ROOM = "100";
    public static String FACE = "101";
    public static String FACE_SUCCESS = "103";
    public static String FACE_ERR = "102";
    public static String FACE_SKIP = "104";
    public static String EXIT_BACK = "105";
    public static String TO_FRONT = "106";
    public static String DISCONNECT = "107";
    public static String BLUETOOTH = "112";
    public static String CALL_PHONE = "111";
    public static String EXAM_STOP = "114";
    public static String ANSWER_QUESTION = "210";
    public static String SWITCH_QUESTION = "211";
    public static String UPLOAD_OSS = "212";
    public static String UPLOAD_OSS_SUCCESS = "213";
    public static String UPLOAD_OSS_ERROR = "214";
    public static String DELETE_FILE = "215";
    public static String SUBMIT = "216";
    public static String SUBMIT_SUCCESS = "217";
    public static String SUBMIT_ERROR = "218";
    public static String SURE_RESULT_MSG_ERROR = "219";
    public static String SEND_SUBMIT = "220";
    public static String SEND_RECORD_NUM = "221";
    public static String GET_RECORD_NUM = "222";
    public static String BEGIN_RECORD = "223";
    public static String FINISH_RECORD = "224";
    public static String AGAIN_CHECK = "225";
    public static String BEGIN_YM_RECORD = "226";
    public static String FINISH_YM_RECORD = "227";
    public static String MESSAGE_DONE = "228";
    public static String UPLOAD_DATA = "229";
    public static String DOWN_DATA = "230";
    public static String ERROR = "-1";
    public static String DOWN_ZIP = "204";
    public static String DOWN_CANCEL = "205";
    public static String DOWN_SUCCESS = "206";
    public static String DOWN_ERROR = "207";
    public static String DEC_ERROR = "208";
    public static String DEC_SUCCESS = "209";
    /**
     * Non-null while a receiver is registered; open and close both unregister it through
     * appContext.
     */
    public static BatteryReceiver batteryReceiver;
    /**
     * Rebuilt on every successful connect and reused for every send, so a field set for one
     * message stays on the model until something overwrites it.
     */
    public static WebSocketModel webSocketModel;
    /**
     * Left non-null after closeWebSocketService, so later sends still reach the isConnect check
     * and are dropped there.
     */
    public static WebSocketManager manager;
    public static String YH_PAPER_GOOD = "301";
    public static String YH_PAPER_ERR = "302";
    public static String YH_SHOUJUAN = "304";
    public static String CAMERA_BACK ="307";
    public static String CAMERA_FRONT = "308";
    /**
     * Holds the uuids of server messages already acted on, as Strings, so a redelivered message
     * triggers its UI action or submission only once; nothing in this class clears it.
     */
    public static ArrayList uuidList = new ArrayList();

    /**
     * Tears down any previous battery receiver, then registers a new one and starts a manager
     * whose URL combines opCode, the logged-in user's id and paperQuestionId.
     */
    public static void openWebSocketService(Context _appContext, String opCode, String paperQuestionId) {
        if (batteryReceiver != null) {
            try {
                // Uses the old appContext, because the old receiver was registered with it; the
                // exception is swallowed so a receiver that is already unregistered does not stop
                // the reopen.
                appContext.unregisterReceiver(batteryReceiver);
            } catch (Exception e5) {

            }
        }
        // Must be replaced only after the old receiver is unregistered, since that unregister
        // needs the previous context.
        appContext = _appContext;

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the new receiver normally gets the
        // current level soon after registering rather than waiting for a change.
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BatteryReceiver();
        appContext.registerReceiver(batteryReceiver, batteryFilter);

        WebSocketSetting setting = new WebSocketSetting();
//连接地址
        setting.setConnectUrl(URLUtils.SOCKET + opCode + "?fromId=" + Tools.getLoginUser(_appContext).getId() + "&userSignId=" + "" + paperQuestionId);
//连接超时时间
        setting.setConnectTimeout(30 * 1000);
        // Sets how the library detects a lost connection and how often it retries.
        setting.setConnectionLostTimeout(60);
        setting.setReconnectFrequency(50);
//是否后台处理消息
        setting.setProcessDataOnBackground(true);
        // The network receiver lets the library see connectivity changes, which
        // setReconnectWithNetworkChanged below relies on to reconnect.
        WebSocketHandler.registerNetworkChangedReceiver(appContext);
        setting.setReconnectWithNetworkChanged(true);
        // The manager is stored statically so sendMessage and closeWebSocketService can reach it.
        manager = WebSocketHandler.init(setting);
        // The listener is added before start so onConnected, which builds webSocketModel, cannot
        // be missed.
        manager.addListener(socketListener);
        manager.start();
    }

    //WebSocket 监听
    public static SocketListener socketListener = new SocketListener() {

        @Override
        public void onConnected() {
            System.out.println("----------socket 连接成功");
            // A new model on each connect drops any content, question ids or index left from
            // before a reconnect; until this runs, sendMessage sends nothing.
            webSocketModel = new WebSocketModel();
            webSocketModel.setAppVer(Tools.getVersionName(appContext));
            webSocketModel.setDeviceName(android.os.Build.BRAND + " " + android.os.Build.MODEL);
            webSocketModel.setDeviceSys("android");
            webSocketModel.setDeviceSysVer(android.os.Build.VERSION.RELEASE);
            // fromId is set only when the login user and a non-blank id exist; both blank checks
            // test the same thing after trim.
            if (Tools.getLoginUser(appContext) != null) {
                if (Tools.getLoginUser(appContext).getId() != null) {
                    if (!Tools.getLoginUser(appContext).getId().trim().equalsIgnoreCase("") && !Tools.getLoginUser(appContext).getId().trim().isEmpty()) {
                        webSocketModel.setFromId(Long.parseLong(Tools.getLoginUser(appContext).getId()));
                    }
                }
            }
            // Up and down link stay at -1; nothing in this class updates them.
            webSocketModel.setUpLink(-1);
            webSocketModel.setDownLink(-1);
            // Room and sign id come from the current exam when one is loaded; otherwise they keep
            // the model's defaults.
            if (MyApplication.getInstance().getMyExam() != null) {
                webSocketModel.setRoomNum(MyApplication.getInstance().getMyExam().getPaperId());
                webSocketModel.setUserSignId((long) MyApplication.getInstance().getMyExam().getId());
            }
        }

        @Override
        public <T> void onMessage(String text, T data) {
            // Every text frame goes to readMessage, which ignores the data argument.
            readMessage(text);
        }

        @Override
        public <T> void onMessage(ByteBuffer bytes, T data) {

        }

        @Override
        public void onPing(Framedata f) {
            System.out.println("-----------onPing--------------framedata is " + f);
        }

        // Each pong from the server triggers a HEART message, so heartbeats follow the library's
        // ping cycle; content is null, so the model keeps its last content.
        @Override
        public void onPong(Framedata f) {
            sendMessage(HEART,null, null,-1);
        }

        @Override
        public void onDisconnect() {
            System.out.println("----------socket 断开连接");
        }

        @Override
        public void onConnectFailed(Throwable e) {
            System.out.println("----------socket 连接失败");
        }

        @Override
        public void onSendDataError(ErrorResponse errorResponse) {

        }
    };

    /**
     * Battery percentage, 0 until the first broadcast arrives; sendMessage truncates it to an int.
     */
    static float battery = 0;

    /**
     * Keeps battery up to date from battery broadcasts; it is registered and unregistered only
     * through this class's open and close methods.
     */
    static class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The percentage is level scaled by the maximum: level 45 with scale 100 gives 45.0,
            // level 3 with scale 4 gives 75.0; a missing scale extra defaults to 100.
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                //当前剩余电量
                int current = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                //电量最大值
                int total = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                //电量百分比
                battery = ((float) current * 100) / (float) total;
            }
        }
    }

    /**
     * Only messages with a non-null showMsg are handled. Malformed JSON, a null result or opCode,
     * and a missing current activity all throw and are caught and logged by the catch below.
     */
    public static void readMessage(String data) {
        try {
            // Each message is parsed into a new result object; a parse failure jumps to the catch
            // and the message is lost.
            SocketReadMessageResult socketReadMessageResult = new Gson().fromJson(data, SocketReadMessageResult.class);
            if (socketReadMessageResult.getShowMsg() != null) {
                // Paper-checked results are handled once per uuid but acknowledged on every
                // delivery, so the server stops resending even when the UI step is skipped.
                if(socketReadMessageResult.getOpCode().equalsIgnoreCase(YH_PAPER_GOOD)||socketReadMessageResult.getOpCode().equalsIgnoreCase(YH_PAPER_ERR)) {
                    boolean isHas = false;
                    // A linear, case-insensitive scan of every uuid seen so far.
                    for (int i = 0; i < uuidList.size(); i++) {
                        if (((String) uuidList.get(i)).equalsIgnoreCase(socketReadMessageResult.getUuid())) {
                            isHas = true;
                            break;
                        }
                    }
                    if (!isHas) {
                        // The dialogs run only when TestBGActivity is in front; otherwise the uuid
                        // is still recorded below, so the message is used up with no UI action.
                        if (MyActivityManager.getInstance().getCurrentActivity().getClass().equals(TestBGActivity.class)) {
                            ((TestBGActivity) MyActivityManager.getInstance().getCurrentActivity()).closeTestWaitDialog();//服务器已回复，关闭等待提示
                            // A good result closes the photo-delete option and shows the good
                            // dialog; an error result opens the option and shows the error dialog,
                            // both with the server's content and audio URL.
                            if (socketReadMessageResult.getOpCode().equalsIgnoreCase(YH_PAPER_GOOD)) {
                                ((TestBGActivity) MyActivityManager.getInstance().getCurrentActivity()).closeTakePhotoDelete(socketReadMessageResult.getContent(), socketReadMessageResult.getAudioUrl());
                                ((TestBGActivity) MyActivityManager.getInstance().getCurrentActivity()).showSocketPaperGoodDialog(socketReadMessageResult.getContent());
                            } else if (socketReadMessageResult.getOpCode().equalsIgnoreCase(YH_PAPER_ERR)) {
                                ((TestBGActivity) MyActivityManager.getInstance().getCurrentActivity()).openTakePhotoDelete(socketReadMessageResult.getContent(), socketReadMessageResult.getAudioUrl());
                                ((TestBGActivity) MyActivityManager.getInstance().getCurrentActivity()).showSocketPaperErrorDialog(socketReadMessageResult.getContent());
                            }
                        }
                        // Recorded after the UI calls, so if a UI call throws, the uuid is not
                        // stored and a redelivery is handled again.
                        uuidList.add(socketReadMessageResult.getUuid());
                    }
                    // The acknowledgement carries the message's uuid as content.
                    sendMessage(SURE_RESULT_MSG_ERROR, socketReadMessageResult.getUuid(), null, -1);
                }else if(socketReadMessageResult.getOpCode().equalsIgnoreCase(GET_RECORD_NUM)){
                    // Logs the remaining record count before it is passed on.
                    System.out.println("--------------socketReadMessageResult is "+socketReadMessageResult.getSurplusNum());
                    // Both values are turned into strings by concatenation, so a null count
                    // arrives as the text "null".
                    if (MyActivityManager.getInstance().getCurrentActivity().getClass().equals(TestBGActivity.class)) {
                        ((TestBGActivity) MyActivityManager.getInstance().getCurrentActivity()).getRecordCount(""+socketReadMessageResult.getPaperQuestionId(), ""+socketReadMessageResult.getSurplusNum());
                    }
                }else if (socketReadMessageResult.getOpCode().equalsIgnoreCase(CAMERA_BACK)||socketReadMessageResult.getOpCode().equalsIgnoreCase(CAMERA_FRONT)) {
                    boolean isHas = false;
                    for (int i = 0; i < uuidList.size(); i++) {
                        if (((String) uuidList.get(i)).equalsIgnoreCase(socketReadMessageResult.getUuid())) {
                            isHas = true;
                            break;
                        }
                    }
                    if (!isHas) {
                        // Only LiveActivity is told to switch; with any other activity in front
                        // the uuid is still recorded.
                        if (MyActivityManager.getInstance().getCurrentActivity().getClass().equals(LiveActivity.class)) {
                            // The opCode is mapped to the string "camera_back" or "camera_front"
                            // for the callback.
                            if(socketReadMessageResult.getOpCode().equalsIgnoreCase(CAMERA_BACK)){
                                ((LiveActivity) MyActivityManager.getInstance().getCurrentActivity()).onCameraChangeCallback("camera_back");
                            }else if(socketReadMessageResult.getOpCode().equalsIgnoreCase(CAMERA_FRONT)){
                                ((LiveActivity) MyActivityManager.getInstance().getCurrentActivity()).onCameraChangeCallback("camera_front");
                            }
                        }
                        // Stored even when LiveActivity was not in front, so a redelivery will not
                        // switch the camera later.
                        uuidList.add(socketReadMessageResult.getUuid());
                    }
                    // Acknowledges with the uuid whether or not the command was acted on.
                    sendMessage(SURE_RESULT_MSG_ERROR, socketReadMessageResult.getUuid(), null, -1);
                } else if (socketReadMessageResult.getOpCode().equalsIgnoreCase(YH_SHOUJUAN)) {
                    boolean isHas = false;
                    for (int i = 0; i < uuidList.size(); i++) {
                        if (((String) uuidList.get(i)).equalsIgnoreCase(socketReadMessageResult.getUuid())) {
                            isHas = true;
                            break;
                        }
                    }
                    if (!isHas) {
                        // sortData runs its database read and starts the request on the thread
                        // that delivered the message.
                        sortData();
                        // Added only after sortData returns, so an exception inside sortData
                        // leaves the uuid unrecorded and a redelivery tries again.
                        uuidList.add(socketReadMessageResult.getUuid());
                    }
                }
            }
        } catch (Exception e) {
            // Every failure in dispatch, including a UI call that throws, ends here with only a
            // log line.
            System.out.println("------------------readMessage " + e);
        }
    }

    //发送长连接消息
    public static synchronized void sendMessage(String opCode, String content, Exam exam,int currentIndex){
        // Messages are dropped silently when there is no manager, the socket is not connected, or
        // onConnected has not yet built webSocketModel. Callers on the main thread and on
        // MyService's timer thread take turns, so no message goes out with another's opCode.
        if (manager != null) {
            if (manager.isConnect()) {
                if (webSocketModel != null) {
                    // CPU is always reported as 0.
                    webSocketModel.setCpu(0);
                    webSocketModel.setOpCode(opCode);
                    // Truncated, so 45.9 is sent as 45.
                    webSocketModel.setBattery((int) battery);
                    float ramUsed = 0;
                    // Reports the heap the runtime has currently allocated, not the maximum it may
                    // grow to.
                    Runtime rt = Runtime.getRuntime();
                    long maxMemory = rt.totalMemory();
                    // Bytes to megabytes: 134217728 bytes gives 128.0.
                    ramUsed = (float) (maxMemory * 1.0 / (1024 * 1024));
                    // Widens the float to a double by way of its string form.
                    webSocketModel.setMemory(Double.parseDouble("" + ramUsed));
                    // Send time in epoch milliseconds.
                    webSocketModel.setOpTime(System.currentTimeMillis());
                    // content, the two question ids and the index are only overwritten, never
                    // cleared, so a later send without them repeats the last values.
                    if (content != null) {
                        webSocketModel.setContent(content);
                    }
                    if (exam != null) {
                        // bId and questionId must be numeric strings; parseLong fails outside any
                        // try here, so the exception reaches the caller and nothing is sent.
                        webSocketModel.setPaperQuestionId(Long.parseLong(exam.getbId()));
                        webSocketModel.setQuestionId(Long.parseLong(exam.getQuestionId()));
                    }
                    // Pass -1, as most callers here do, to leave the previous question index on
                    // the model.
                    if (currentIndex >= 0) {
                        webSocketModel.setQuestionIndex(currentIndex);
                    }
                    try {
                        // The answer snapshot is rebuilt by Tools.sortData only when the exam has
                        // a non-blank dir; a failure is logged and the previous jsonVal is kept.
                        if (MyApplication.getInstance().getMyExam() != null) {
                            if (MyApplication.getInstance().getMyExam().getDir() != null) {
                                if (!MyApplication.getInstance().getMyExam().getDir().trim().equalsIgnoreCase("") && !MyApplication.getInstance().getMyExam().getDir().trim().isEmpty()) {
                                    webSocketModel.setJsonVal(Tools.sortData(appContext, MyApplication.getInstance().getMyExam()));
                                }
                            }
                        }
                    }catch(Exception e2){
                        System.out.println("------------------webSocketModel.setJsonVal "+e2);
                    }

                    // Serialised after every field is set; because the method is synchronized,
                    // another sender cannot change the shared model before this snapshot is taken.
                    String json = new Gson().toJson(webSocketModel);
                    //保存socket数据
                    try{
                        // The local socket.txt log is written only after send returns without
                        // throwing, so a failed send is not logged to the file.
                        manager.send(json);
                        if (MyApplication.getInstance().getMyExam() != null) {
                            // The path is SAVEPATH, then the exam's dir, then socket.txt.
                            Tools.writeSocketFile(URLUtils.SAVEPATH +"/"+MyApplication.getInstance().getMyExam().getDir() + "/" + "socket.txt",json);
                        }
                    }catch(Exception e3){
                        System.out.println("------------------writeSocketFile "+e3);
                    }
                }
            }
        }
    }

    //关闭连接
    public static void closeWebSocketService() {
        // The listener is removed and the socket closed whenever a manager exists, and the battery
        // receiver is unregistered. Any exception is ignored.
        try {
            // Removing the listener first means the disconnect does not trigger this class's
            // callbacks.
            if (manager != null) {
                manager.removeListener(socketListener);
                manager.disConnect();
            }
            if (batteryReceiver != null) {
                appContext.unregisterReceiver(batteryReceiver);
                // Cleared so the next openWebSocketService does not try to unregister it again; if
                // the unregister throws, the field stays set.
                batteryReceiver = null;
            }
        }catch(Exception e4){

        }
    }

        /**
         * Copies stored answers onto the exam's question list, then submits it; needs a current
         * exam with an exam model and a question list, or it throws before any request is made.
         */
        public static void sortData() {
            // Rows are read for the paper's bId and this exam's id, as strings.
            ArrayList statusModels = Tools.selectWithExamId(appContext, "" + MyApplication.getInstance().getMyExam().getExamModel().getbId(), "" + MyApplication.getInstance().getMyExam().getId());
       ArrayList exams = new ArrayList();
        exams = MyApplication.getInstance().getMyExam().getNewExam().getExams();
        // An exam takes the first stored row that matches both questionId and bId; a question with
        // no stored row keeps its current answers.
        for(int i=0;i<exams.size();i++){
            for(int j=0;j<statusModels.size();j++){
                if(((Exam)exams.get(i)).getQuestionId().equalsIgnoreCase(((StatusModel)statusModels.get(j)).getQuestionId())&&((Exam)exams.get(i)).getbId().equalsIgnoreCase(((StatusModel)statusModels.get(j)).getbId())){
                    ((Exam)exams.get(i)).setAnswers(((StatusModel)statusModels.get(j)).getAnswers());
                    break;
                }
            }
        }
            // Logs each merged answer before submitting.
            for(int i=0;i<exams.size();i++){
                System.out.println("---------------------exams size is "+((Exam)exams.get(i)).getAnswers());
            }
            // The same list object from the exam is passed on, so the merged answers stay on it
            // afterwards.
            submitData(exams);
        }

    /**
     * Builds one answer entry per question, wraps them with paper metadata, encrypts the body and
     * posts it to saveUserPaper; on a network failure it retries through sortData.
     */
    public static void submitData(ArrayList exams){
        //发送socket
        sendMessage(SUBMIT, "NewExamNoSlideSubmitActivity /api/app/paper/saveUserPaper", null,-1);
        //查询考试开始时间
        ArrayList startTimeArray = new ArrayList();
        // The exam start time comes from the first stored row; an empty result throws before any
        // request is sent.
        startTimeArray = Tools.selectExamTimeWithExamIdUserSignId(appContext, "" + MyApplication.getInstance().getMyExam().getExamModel().getbId(), "" + MyApplication.getInstance().getMyExam().getId());
        // The stored start time is an epoch-millisecond string and is formatted for startDateVal.
        String startDate = DateTools.longToString(Long.parseLong(((StatusModel) startTimeArray.get(0)).getStartTime()), "yyyy-MM-dd HH:mm:ss");
        String timestamp = System.currentTimeMillis() + "";
        // The key is the first 16 characters of EncryptUtils.md5 of the token followed by the
        // timestamp; the same timestamp goes into the request headers, so each attempt gets its
        // own key.
        String aesKey = EncryptUtils.md5(Tools.getLoginUser(appContext).getToken() + timestamp).substring(0, 16);
        // A new Retrofit instance is built per attempt because its converter holds this attempt's
        // key.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(aesKey))
                .build();
        //创建网络请求接口对象
        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);
        ArrayList jsonList = new ArrayList();
        // The end time is the moment of submission, formatted in GMT+08 whatever the device's zone
        // is.
        SimpleDateFormat endDateSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        endDateSdf.setTimeZone(TimeZone.getTimeZone("GMT+08"));
        String endDate = endDateSdf.format(new Date());
        // Every question adds a map with the four common fields; the type code then picks the
        // answer field name, and a code matched by no branch adds no answer field.
        for (int i = 0; i < exams.size(); i++) {
            Exam exam = (Exam) exams.get(i);
            Map jsonMap = new HashMap();
            jsonMap.put("paperQuestionId", exam.getbId());
            jsonMap.put("questionId", exam.getQuestionId());
            jsonMap.put("questionVer", exam.getQuestionListModel().getQuestionVer());
            jsonMap.put("questionType", exam.getQuestionListModel().getQuestionDto().getTypeCode());
            // Codes 10, 12 and 11 all send the raw answer as selectIds.
            if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("10")) {
                jsonMap.put("selectIds", exam.getAnswers());
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("12")) {
                jsonMap.put("selectIds", exam.getAnswers());
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("11")) {
                jsonMap.put("selectIds", exam.getAnswers());
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("20")) {
                jsonMap.put("writeImgUrl", exam.getAnswers());
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("30")) {
                jsonMap.put("singAudioUrl", exam.getAnswers());
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("40")) {
                jsonMap.put("textVideoUrl", exam.getAnswers());
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("50")) {
                // Blanks are joined with "#@#"; an answer made only of separators and spaces, such
                // as "#@##@#", becomes an empty string, while "a#@#" is sent as it is.
                if (exam.getAnswers() != null) {
                    if (!exam.getAnswers().trim().equalsIgnoreCase("") && !exam.getAnswers().trim().isEmpty()) {
                        if ((exam.getAnswers().replace("#@#", " ")).trim().isEmpty()) {
                            jsonMap.put("fillBlankVal", "");
                        } else {
                            jsonMap.put("fillBlankVal", exam.getAnswers());
                        }
                    } else {
                        jsonMap.put("fillBlankVal", "");
                    }
                } else {
                    jsonMap.put("fillBlankVal", "");
                }
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("60")) {
                // The rhythm answer is a list of comma-separated longs; each is made relative to
                // the first, and zeros and values before the first are dropped, keeping a trailing
                // comma.
                String item = exam.getAnswers();
                if (item != null) {
                    if (!item.trim().equalsIgnoreCase("") && !item.trim().isEmpty()) {
                        String[] allArray = item.split(",");
                        long firstItem = 0;
                        // With one value firstItem stays 0, so "1500" becomes "1500,"; with
                        // "1000,1500,2300" the result is "500,1300,".
                        if (allArray.length > 1) {
                            firstItem = Long.parseLong(allArray[0]);
                        }
                        String beatValItem = "";
                        for (int j = 0; j < allArray.length; j++) {
                            long beatValJ = Long.parseLong(allArray[j]);
                            if (beatValJ >= firstItem) {
                                beatValJ = beatValJ - firstItem;
                                if (beatValJ != 0) {
                                    beatValItem = beatValItem + beatValJ + ",";
                                }
                            }
                        }
                        jsonMap.put("rhythmBeatVal", beatValItem);
                    } else {
                        jsonMap.put("rhythmBeatVal", item);
                    }
                } else {
                    jsonMap.put("rhythmBeatVal", item);
                }
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("61")) {
                jsonMap.put("rhythmSingAudioUrl", exam.getAnswers());
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("70")) {
                jsonMap.put("drawImgUrl", exam.getAnswers());
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("91")) {
                if (exam.getAnswers() != null) {
                    if (!exam.getAnswers().trim().equalsIgnoreCase("") && !exam.getAnswers().trim().isEmpty()) {
                        System.out.println("------------exam.getAnswers() is " + exam.getAnswers());
                        Gson gson = new Gson();
                        // The answer is a JSON array of pairs; Gson parses untyped numbers as
                        // Double, which is why both ids are cast down to int.
                        List lt = gson.fromJson(exam.getAnswers(), ArrayList.class);
                        System.out.println("------------answerList is " + lt.size());
                        List fontList = new ArrayList();
                        for (int k = 0; k < lt.size(); k++) {
                            Map myMap = (Map) lt.get(k);
                            // selectId must be a JSON number for this cast, while answerId goes
                            // through a string parse and also accepts a numeric string.
                            double selectidItem = (Double) myMap.get("selectId");
                            int selectId = (int) selectidItem;
                            double answerIdItem = Double.parseDouble("" + myMap.get("answerId"));
                            int answerId = (int) answerIdItem;
                            String selectIds = "" + answerId;
                            // 合并同一 selectId 的连线答案
                            for (int l = k + 1; l < lt.size(); l++) {
                                double selectItemCheck = (Double) ((Map) lt.get(l)).get("selectId");
                                int selectIdCheck = (int) selectItemCheck;
                                answerIdItem = Double.parseDouble("" + ((Map) lt.get(l)).get("answerId"));
                                int answerIdCheck = (int) answerIdItem;
                                if (selectId == selectIdCheck) {
                                    selectIds = selectIds + "," + answerIdCheck;
                                    lt.remove(l);
                                    // Stepping back after a removal keeps the element that moved
                                    // into slot l from being skipped.
                                    l--;
                                }
                            }
                            // For [{1,5},{2,6},{1,7}] this yields entries {1,"5,7"} and {2,"6"},
                            // sent as {"left":[...]} in JSON.
                            Map leftMap = new HashMap();
                            leftMap.put("selectId", selectId);
                            leftMap.put("answerIds", selectIds);
                            fontList.add(leftMap);
                            System.out.println("-------selectId is " + selectId + " answerId is" + selectIds);
                        }
                        Map rootMap = new HashMap();
                        rootMap.put("left", fontList);
                        String connectVal = gson.toJson(rootMap);
                        System.out.println("-------------jsonAnswer is " + connectVal);
                        jsonMap.put("connectVal", connectVal);
                    } else {
                        jsonMap.put("connectVal", exam.getAnswers());
                    }
                } else {
                    jsonMap.put("connectVal", exam.getAnswers());
                }
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("130")) {
                jsonMap.put("declaimUrl", exam.getAnswers());
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("80")) {
                jsonMap.put("answer", exam.getAnswers());
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("150")) {
                jsonMap.put("beatVal", exam.getAnswers());
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("140")) {
                String item = exam.getAnswers();
                if (item != null) {
                    if (!item.trim().equalsIgnoreCase("") && !item.trim().isEmpty()) {
                        // The guide answer is image, code and page joined by "@@@"; a part holding
                        // the text "null" becomes empty.
                        String[] itemArray = item.split("@@@");
                        if (itemArray[0].equalsIgnoreCase("null")) {
                            itemArray[0] = "";
                        }
                        jsonMap.put("guideImgUrl", itemArray[0]);
                        // All three parts must be present; String.split drops trailing empty
                        // parts, so an answer ending in an empty page gives two parts and reading
                        // index 2 throws.
                        if (itemArray[1].equalsIgnoreCase("null")) {
                            itemArray[1] = "";
                        }
                        jsonMap.put("guideCode", itemArray[1]);
                        if (itemArray[2].equalsIgnoreCase("null")) {
                            itemArray[2] = "";
                        }
                        jsonMap.put("guidePage", itemArray[2]);
                    } else {
                        jsonMap.put("guideImgUrl", "");
                        jsonMap.put("guideCode", "");
                        jsonMap.put("guidePage", "");
                    }
                } else {
                    jsonMap.put("guideImgUrl", "");
                    jsonMap.put("guideCode", "");
                    jsonMap.put("guidePage", "");
                }
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("160")) {
                ArrayList surveyValItemList = new ArrayList();
                if (exam.getAnswers() != null) {
                    if (!exam.getAnswers().trim().equalsIgnoreCase("") && !exam.getAnswers().trim().isEmpty()) {
                        // Several survey items are separated by "##@@##", each as selectId then an
                        // optional remark after "#@#": "3#@#good##@@##5" gives {3,"good"} and
                        // {5,""}.
                        if (exam.getAnswers().contains("##@@##")) {
                            String allArray[] = exam.getAnswers().split("##@@##");
                            // The split pieces go through Tools.trimArray before parsing.
                            String allArrayNoNull[] = Tools.trimArray(allArray);
                            for (int l = 0; l < allArrayNoNull.length; l++) {
                                System.out.println("----------arr k is " + allArrayNoNull[l]);
                                String SurveyValKItem[] = allArrayNoNull[l].split("#@#");
                                Map surveyMap = new HashMap();
                                surveyMap.put("selectId", SurveyValKItem[0]);
                                if (SurveyValKItem.length > 1) {
                                    surveyMap.put("remark", SurveyValKItem[1]);
                                } else {
                                    surveyMap.put("remark", "");
                                }
                                surveyValItemList.add(surveyMap);
                            }
                        } else {
                            // A single item without the item separator is parsed the same way.
                            String SurveyValNoNullArr[] = Tools.trimArray(exam.getAnswers().split("#@#"));
                            Map surveyMap = new HashMap();
                            surveyMap.put("selectId", SurveyValNoNullArr[0]);
                            if (SurveyValNoNullArr.length > 1) {
                                surveyMap.put("remark", SurveyValNoNullArr[1]);
                            } else {
                                surveyMap.put("remark", "");
                            }
                            surveyValItemList.add(surveyMap);
                        }
                        // A non-empty answer sends a list of maps, while empty or null sends an
                        // empty string under the same key.
                        jsonMap.put("surveyVal", surveyValItemList);
                    } else {
                        jsonMap.put("surveyVal", "");
                    }
                } else {
                    jsonMap.put("surveyVal", "");
                }
            } else if (exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("170")) {
                jsonMap.put("dragVal", exam.getAnswers());
            }
            // Added after the type branch, so each question appears once in the list.
            jsonList.add(jsonMap);
        }
        System.out.println("list size is" + exams.size());
        Gson gson1 = new Gson();
        // The question list is serialised to a string and sent as a string field, nested inside
        // the outer JSON.
        String jsonData = gson1.toJson(jsonList);
        System.out.println("--------------------jsonData is " + jsonData);
        Map paperMap = new HashMap();
        paperMap.put("jsonData", jsonData);
            paperMap.put("paperType", "USER_SIGN");
        // The exam id is read before the null check below, so this method assumes a current exam
        // throughout.
        paperMap.put("userSignId", MyApplication.getInstance().getMyExam().getId());
        if(MyApplication.getInstance().getMyExam() !=null){
            // Concatenating with "" turns a null exam number into the text "null", which the inner
            // test maps to an empty string.
            if(""+MyApplication.getInstance().getMyExam().getYouXunExamNum()!= null){
                if(!(""+MyApplication.getInstance().getMyExam().getYouXunExamNum()).equalsIgnoreCase("") && !(""+MyApplication.getInstance().getMyExam().getYouXunExamNum()).equalsIgnoreCase("null")){
                    paperMap.put("youXunExamNum", MyApplication.getInstance().getMyExam().getYouXunExamNum());
                }else{
                    paperMap.put("youXunExamNum", "");
                }
            }else {
                paperMap.put("youXunExamNum", "");
            }
            // A null ticket number is sent as an empty string.
            if(MyApplication.getInstance().getMyExam().getTicketNum() != null){
                paperMap.put("ticketNum",MyApplication.getInstance().getMyExam().getTicketNum());
            }else{
                paperMap.put("ticketNum","");
            }
        }

        paperMap.put("examStatus", null);

        // Paper id and version come from the exam model, the same source used for the start-time
        // lookup.
        paperMap.put("paperId", MyApplication.getInstance().getMyExam().getExamModel().getbId());
        paperMap.put("endDateVal", endDate);
        paperMap.put("paperVer", MyApplication.getInstance().getMyExam().getExamModel().getPaperVer());
        paperMap.put("startDateVal", startDate);
        paperMap.put("uid", Tools.getLoginUser(appContext).getId());
        // Start time, paper bId, exam id and user id are joined without separators, for example
        // "1000" + "12" + "34" + "56" gives "1000123456", so every retry of the same attempt sends
        // the same uuid.
        paperMap.put("userPaperUuid", ((StatusModel) startTimeArray.get(0)).getStartTime() + MyApplication.getInstance().getMyExam().getExamModel().getbId() + MyApplication.getInstance().getMyExam().getId() + Tools.getLoginUser(appContext).getId());
        String jsonDataPaper = gson1.toJson(paperMap);
        System.out.println("------------------jsonData is " + jsonDataPaper);
        // The whole paper map is encrypted with this attempt's key by Tools.JsonToAesParams and
        // sent as the JSON body.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(jsonDataPaper, aesKey));
        // The headers carry the token, app name, access key id, environment, version, the same
        // timestamp used for the key, and a signature derived from it.
        request.saveUserPaper(Tools.getLoginUser(appContext).getToken(), URLUtils.APP_NAME, URLUtils.AccessKeyId, URLUtils.ENV, Tools.getVersionName(appContext), timestamp, Tools.getSignature(appContext, timestamp), requestBody)
                .enqueue(new Callback<SaveUserPaperResult>() {
                    @Override
                    public void onResponse(Call<SaveUserPaperResult> call, Response<SaveUserPaperResult> response) {
                        // onResponse runs for any HTTP response, error statuses included. An error
                        // status is reported as SUBMIT_ERROR and the finished screen is not opened.
                        if (!response.isSuccessful()) {
                            sendMessage(SUBMIT_ERROR, "NewExamNoSlideSubmitActivity /api/app/paper/saveUserPaper onResponse " + response.code(), null,-1);
                            return;
                        }
                        // The finished screen is started from whichever activity is in front when
                        // the response arrives.
                        Intent intentFinished = new Intent(MyActivityManager.getInstance().getCurrentActivity(), NewExamFinishedActivity.class);
                        MyActivityManager.getInstance().getCurrentActivity().startActivity(intentFinished);
                    }

                    @Override
                    public void onFailure(Call<SaveUserPaperResult> call, Throwable t) {
                        // Network or conversion failures report SUBMIT_ERROR over the socket and
                        // call sortData again five seconds later. That re-reads the stored answers
                        // and resubmits with a fresh timestamp and key, until some response
                        // arrives.
                        sendMessage(SUBMIT_ERROR, "NewExamNoSlideSubmitActivity /api/app/paper/saveUserPaper onFailure " + t, null,-1);
                        // The retry is posted to the main looper, so it runs on the UI thread
                        // whatever thread the callback came from.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sortData();
                            }
                        }, 5000);
                    }
                });
    }
}
