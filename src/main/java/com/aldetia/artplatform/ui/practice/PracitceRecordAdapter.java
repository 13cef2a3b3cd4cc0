/*
 * Lists saved practice records and drives the start of an exam from the same adapter. Each row is
 * a File whose JSON holds PracitceModel entries; the row shows the summed score, a time taken from
 * the file name, and a button that opens the record view. The exam path runs getNowTime, then
 * toBeginExam, which posts a join event and shows the start dialog. A second path runs info, then
 * checkFile, which chooses between downloadFile, unzipExamFile and toView. Download callbacks
 * arrive on worker threads and post numbered messages to the handler, which owns the dialogs and
 * the shared flags fileName, isZipDownload, downloadCount, cancelDownload and isRuning.
 */
package com.aldetia.artplatform.ui.practice;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.DownloadDialogCallback;
import com.aldetia.artplatform.ui.exam.Exam;
import com.aldetia.artplatform.ui.exam.ZipAndUploadCallback;
import com.aldetia.artplatform.ui.model.ExamModel;
import com.aldetia.artplatform.ui.model.GroupListModel;
import com.aldetia.artplatform.ui.model.PracitceModel;
import com.aldetia.artplatform.ui.model.QuestionListModel;
import com.aldetia.artplatform.ui.model.StatusModel;
import com.aldetia.artplatform.ui.model.StringQuestionModel;
import com.aldetia.artplatform.ui.newexam.NewExam;
import com.aldetia.artplatform.ui.newexam.NewExamNoSlideSubmitActivity;
import com.aldetia.artplatform.ui.result.CancelOrderResult;
import com.aldetia.artplatform.ui.result.MySignUpListResult;
import com.aldetia.artplatform.ui.result.NowResult;
import com.aldetia.artplatform.ui.result.UserSignInfo;
import com.aldetia.artplatform.ui.utils.CustomGsonConverterFactory;
import com.aldetia.artplatform.ui.utils.DateTools;
import com.aldetia.artplatform.ui.utils.DownloadListener;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.LoadDialogUtils;
import com.aldetia.artplatform.ui.utils.PostRequest_Interface;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class PracitceRecordAdapter extends ArrayAdapter implements DownloadListener, DownloadDialogCallback {
    /**
     * Layout inflated for every row.
     */
    private final int resourceId;
    private final Context context;
    /**
     * The single paper whose name, subject and level appear on every row; rows differ only by
     * their File item.
     */
    private MySignUpListResult.Data.PaperName paperName;
    /**
     * Shared by the loading dialog from getNowTime and the progress dialog from handler case 0, so
     * closing one path's dialog closes whichever is current.
     */
    private Dialog mDialog;
    /**
     * Server time in milliseconds from the now endpoint, compared with the login window in
     * getNowTime.
     */
    private long nowTime;
    AlertDialog downloadDialog, connectDialog;
    private ZipAndUploadCallback callback;
    /**
     * Reassigned by each getView call to that row's item, so it holds whichever row was bound
     * last.
     */
    private File file;
    private String witchButton = "";
    private String dir;
    private MySignUpListResult.Data.PaperName selectExam;
    private Dialog unzipDialog;
    /**
     * Last path segment of the paper URL, set in info; names the zip under URLUtils.SAVEPATH for
     * checkFile and handler case 4.
     */
    private String fileName;
    private boolean isCanTouch = true;
    /**
     * True while the paper zip is being fetched: downloadFile then writes into SAVEPATH itself
     * rather than SAVEPATH/dir, and handler case 4 only acts when it is set.
     */
    private boolean isZipDownload = false;
    /**
     * Counts MD5-mismatch retries; reset on a matching MD5 and by failure message 3, so each retry
     * from the failure dialog again allows one re-download.
     */
    private int downloadCount = 0;
    /**
     * Set in getNowTime and cleared by the failure, finish and cancel paths.
     */
    private boolean isRuning = false;
    private String url;
    private String savePath;
    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that builds the
     * adapter; worker threads post codes 0 to 7 here so that every dialog change happens on that
     * thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Skips creating a second progress dialog when a retry starts while one is
                    // still showing.
                    if (mDialog == null || !mDialog.isShowing()) {
                        LoadDialogUtils utils = new LoadDialogUtils();
                        mDialog = utils.createProgressDialog(context, PracitceRecordAdapter.this);
                    }
                    break;
                case 1:
                    // arg1 is the 0 to 100 percentage computed in downloadFile and passed through
                    // onDownloading.
                    LoadDialogUtils.setProgress(mDialog, msg.arg1);
                    break;
                case 2:
                    LoadDialogUtils.closeDialog(mDialog);
                    LoadDialogUtils.closeDialog(unzipDialog);
                    isRuning = false;
                    break;
                case 3:
                    // Clearing the retry count here gives the next attempt from the failure dialog
                    // its own single MD5 retry.
                    downloadCount = 0;
                    isRuning = false;
                    LoadDialogUtils.closeDialog(mDialog);
                    showDownloadFailedDialog();
                    break;
                // Only a zip download is checked here. The flag is cleared first, so a later
                // success message is ignored unless a new download sets it again. A missing file
                // starts one more download with the flag set. A case-insensitive MD5 mismatch with
                // formalExamPaperMd5 does so once; after that the file is removed and the failure
                // is reported.
                case 4:
                    if (isZipDownload) {
                        LoadDialogUtils.closeDialog(mDialog);
                        isZipDownload = false;
                        if (Tools.fileIsExists(URLUtils.SAVEPATH + "/" + fileName)) {
                            String md5 = Tools.getFileMD5(new File(URLUtils.SAVEPATH + "/" + fileName));
                            System.out.println("-------md5 is " + md5);
                            if (md5.equalsIgnoreCase(MyApplication.getInstance().getMyExam().getFormalExamPaperMd5())) {
                                downloadCount = 0;
                                unzipExamFile(URLUtils.SAVEPATH, fileName, MyApplication.getInstance().getMyExam().getDir());
                            } else if (downloadCount < 1) {
                                downloadCount++;
                                isZipDownload = true;
                                downloadFile(MyApplication.getInstance().getMyExam().getFormalExamPaperUrl());
                            } else {
                                new File(URLUtils.SAVEPATH + "/" + fileName).delete();
                                onDownloadFailed();
                            }
                        } else {
                            isZipDownload = true;
                            downloadFile(MyApplication.getInstance().getMyExam().getFormalExamPaperUrl());
                        }
                    }
                    break;
                case 5:
                    // Loading dialog shown while the zip is unpacked and the questions are built.
                    unzipDialog = LoadDialogUtils.createLoadingDialog(context, "加载题目中...");
                    break;
                case 6:
                    LoadDialogUtils.closeDialog(unzipDialog);
                    break;
                case 7:
                    // Posted when a download is skipped or stopped because cancelDownload is set;
                    // only the running flag is cleared.
                    isRuning = false;
                    break;
            }

        }
    };
    /**
     * Set by the progress dialog's cancel callback and checked before a download starts and after
     * every chunk; only info clears it again.
     */
    private boolean cancelDownload = false;

    /**
     * The objects list holds File items; getView casts each one back to File.
     */
    public PracitceRecordAdapter(Context context, int resourceId, MySignUpListResult.Data.PaperName paperName, ArrayList objects) {
        super(context, resourceId, objects);
        this.resourceId = resourceId;
        this.context = context;
        this.paperName = paperName;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        file = (File) getItem(position);
        View view = LayoutInflater.from(getContext()).inflate(resourceId, null);
        final TextView examNameText = view.findViewById(R.id.exam_name_text);
        examNameText.setTag(file);
        // Marks the selected exam type as "exam" each time a row is bound.
        Tools.setSelectExamType(context, "exam");
        examNameText.setText(paperName.getPaperName());
        TextView examMajorText = view.findViewById(R.id.exam_major_text);
        examMajorText.setText(paperName.getSubjectName());
        TextView levelText = view.findViewById(R.id.exam_level_text);
        levelText.setText(paperName.getLevelName());
        // The name must have at least three underscore-separated parts before the first dot, the
        // third being a millisecond timestamp: "a_b_1234567890123.json" gives name[2] =
        // "1234567890123". Fewer parts or a non-numeric third part throws.
        String filename = Tools.getFileName(context, file.getAbsolutePath());
        String[] times = filename.split("\\.");
        String[] name = times[0].split("_");
        String time = DateTools.longToString(Long.parseLong(name[2]), "yyyy-MM-dd HH:mm");
        TextView examTimeText = view.findViewById(R.id.exam_time_text);
        examTimeText.setText(time);
        ImageView helpIcon = view.findViewById(R.id.help_icon);
        helpIcon.setVisibility(View.GONE);
        // Content is read from URLUtils.SAVEPATH plus the derived name, not from the item's own
        // absolute path.
        String data = Tools.ReadTxtFile(URLUtils.SAVEPATH + "/" + filename);
        Gson gson_q = new Gson();
        // The file is a JSON array; an empty array leaves the total at zero.
        final ArrayList<PracitceModel> pracitceModels = gson_q.fromJson(data, new TypeToken<ArrayList<PracitceModel>>() {
        }.getType());
        // The scores are added as decimals, so "2.5" and "3.5" give a total of 6.
        BigDecimal score = BigDecimal.ZERO;
        for (int i = 0; i < pracitceModels.size(); i++) {
            score = score.add(new BigDecimal(pracitceModels.get(i).getScore()));
        }
        TextView scoreText = view.findViewById(R.id.exam_score_text);
        TextView scoreName = view.findViewById(R.id.exam_score_name);
        // stripTrailingZeros with toPlainString shows a total of 6.0 as "6" and 10.00 as "10",
        // never in exponent form.
        scoreText.setText(score.stripTrailingZeros().toPlainString());
        TextView examBtn = view.findViewById(R.id.exam_button);
        examBtn.setTag(file);
        examBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, PracitceRecordBGActivity.class);
                // The parsed list goes to the record screen as a Serializable extra, so that
                // screen does not read the file again.
                intent.putExtra("pracitceModels", pracitceModels);
                context.startActivity(intent);
            }
        });


        return view;
    }

    @Override
    public void onDownloading(int progress) {
        Message message = new Message();
        message.what = 1;
        message.arg1 = progress;
        handler.sendMessage(message);
    }

    @Override
    public void onDownloadFailed() {
        Message message = new Message();
        message.what = 3;
        handler.sendMessage(message);
        isRuning = false;
    }

    @Override
    public void onDownloadSuccess() {
        Message message = new Message();
        message.what = 4;
        handler.sendMessage(message);
        Log.i("DOWNLOAD", "download success");
    }

    /**
     * Opens the record list for the given paper.
     */
    public void toPracitceView(MySignUpListResult.Data.PaperName paperName) {
        Intent intent = new Intent(context, PracitceRecordListActivity.class);
        intent.putExtra("paperName", paperName);
        context.startActivity(intent);
    }

    /**
     * Builds the in-memory exam from the unpacked paper in savePath/dir and opens the submit
     * screen. It reads the current exam from MyApplication, so info or an earlier persist must
     * already have set its paper id and id.
     */
    public void toView(String savePath, String dir) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                if (mDialog != null) {
                    LoadDialogUtils.closeDialog(mDialog);
                }
                Looper.myLooper().quit();
                Looper.loop();
            }
        }).start();
        String data = "";
        // The shuffled content is preferred when present; otherwise content.json is read. The
        // decryption key is the first 16 characters of md5(PaperSecret + paper id) of the current exam,
        // so it must match the paper the files were unpacked from.
        if (!Tools.fileIsExists(savePath + "/" + dir + "/content_shuffle.json")) {
            data = Tools.ReadTxtFile(savePath + "/" + dir + "/content.json");
        } else {
            data = Tools.ReadTxtFile(savePath + "/" + dir + "/content_shuffle.json");
        }
        String s = EncryptUtils.decrypt(EncryptUtils.md5(URLUtils.PaperSecret + MyApplication.getInstance().getMyExam().getPaperId()).substring(0, 16), data);
        Gson gson = new Gson();
        ExamModel in = gson.fromJson(s, ExamModel.class);
        NewExam newExam = new NewExam();
        ArrayList<Exam> exams = new ArrayList<>();
        // Text, group id, question count, score and answer count on newExam are overwritten for
        // each group, so after the loop they describe the last group, while exams gathers
        // questions from all groups: groups of 3 and 2 questions give examNum 2 and 5 entries in
        // exams.
        for (int k = 0; k < in.getGroupList().size(); k++) {
            GroupListModel groupListModel = (GroupListModel) in.getGroupList().get(k);
            ArrayList<QuestionListModel> questionListModels = groupListModel.getQuestionList();
            System.out.println("questionlist size is " + questionListModels.size());
            newExam.setText(groupListModel.getMsg());
            newExam.setGroupId(groupListModel.getbId());
            // Sum of the question scores of the current group only; it restarts at zero for each
            // group.
            long score = 0;
            int answerCount = 0;
            for (int l = 0; l < questionListModels.size(); l++) {
                QuestionListModel questionListModel = questionListModels.get(l);
                score += questionListModel.getScore();
                // Each question's text is itself a JSON string, parsed a second time into
                // StringQuestionModel to get its message.
                StringQuestionModel stringQuestionModel = gson.fromJson(questionListModel.getQuestionDto().getQuestion(), StringQuestionModel.class);
                System.out.println("-----questionListModel.getQuestionId() is " + questionListModel.toString());
                Exam exam = new Exam();
                exam.setGroupId(groupListModel.getbId());
                exam.setGroupMsg(groupListModel.getMsg());
                exam.setbId(questionListModel.getbId());
                exam.setQuestionId(questionListModel.getQuestionId());
                exam.setQuestionListModel(questionListModel);
                exam.setSavePath(savePath);
                exam.setDir(dir);
                exam.setText(stringQuestionModel.getMsg());
                // Every question starts with status "-1" and both sizes "0"; saved answers only
                // raise answerCount and do not change these fields.
                exam.setStatus("-1");
                exam.setTotalSize("0");
                exam.setCurrentSize("0");
                // A missing sort type is stored as "0".
                if (questionListModel.getSortType() != null) {
                    exam.setSortType(questionListModel.getSortType());
                } else {
                    exam.setSortType("0");
                }
                exams.add(exam);
                // Saved answers are looked up by paper id, group id, question bId, question id and
                // sign id; only the first row returned is used below.
                ArrayList<StatusModel> statusModels = Tools.selectWithExamIdAndTestId(context, "" + MyApplication.getInstance().getMyExam().getPaperId(), exam.getGroupId(), exam.getbId(), exam.getQuestionId(), "" + MyApplication.getInstance().getMyExam().getId());

                System.out.println("answers.size() is " + statusModels.size());
                if (statusModels.size() > 0) {
                    if (statusModels.get(0).getAnswers() != null) {
                        // For question type "91" an empty string or the empty JSON array "[]"
                        // counts as unanswered; for other types only an empty string does. A null
                        // answer never counts.
                        if (statusModels.get(0).getQuestionType().equalsIgnoreCase("91")) {
                            if (!statusModels.get(0).getAnswers().equalsIgnoreCase("[]") && !statusModels.get(0).getAnswers().equalsIgnoreCase("")) {
                                answerCount++;
                            }
                        } else {
                            if (!statusModels.get(0).getAnswers().equalsIgnoreCase("")) {
                                answerCount++;
                            }
                        }

                    }
                }
            }

            newExam.setExamNum(questionListModels.size());
            newExam.setExamScore(score);
            newExam.setExams(exams);
            newExam.setAnswerCount(answerCount);
        }
        Tools.getPersistentObject();
        // The built NewExam and the decoded ExamModel are attached to the current exam and the
        // whole object is persisted as JSON before the submit screen starts, so that screen can
        // restore it.
        MyApplication.getInstance().getMyExam().setNewExam(newExam);
        MyApplication.getInstance().getMyExam().setExamModel(in);
        Gson gson_exam = new Gson();
        String exam = gson_exam.toJson(MyApplication.getInstance().getMyExam());
        Tools.persistentObject(context, exam);
        Intent intent = new Intent(context, NewExamNoSlideSubmitActivity.class);
        context.startActivity(intent);
    }

    /**
     * Fetches the sign info for the current exam, stores the paper URL, MD5 and unpack folder on
     * it, then calls checkFile. It is also the retry action of the failure dialog.
     */
    public void info() {
        Tools.getPersistentObject();
        String time = System.currentTimeMillis() + "";
        // The key is the first 16 characters of md5(token + time); the same time string goes into
        // the headers and the signature, and the converter is built with the same key, so request
        // and response encryption match this call only.
        String token_key = EncryptUtils.md5(Tools.getLoginUser(context).getToken() + time).substring(0, 16);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(token_key))
                .build();

        PostRequest_Interface api = retrofit.create(PostRequest_Interface.class);
        Map<String, Object> map = new HashMap<>();
        map.put("uid", Tools.getLoginUser(context).getId());
        map.put("userSignId", MyApplication.getInstance().getMyExam().getId());
        map.put("paperId", MyApplication.getInstance().getMyExam().getPaperId() + "");
        Gson gson = new Gson();
        String value = gson.toJson(map);
        // The JSON map is turned into the request body by Tools.JsonToAesParams with the per-call
        // key.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(value, token_key));
        api.userSignInfo(Tools.getLoginUser(context).getToken(), URLUtils.APP_NAME,
                URLUtils.AccessKeyId, URLUtils.ENV, Tools.getVersionName(context), time,
                Tools.getSignature(context, time),
                body).enqueue(new retrofit2.Callback<UserSignInfo>() {
            @Override
            public void onResponse(Call<UserSignInfo> call, Response<UserSignInfo> response) {
                if (response.body() != null) {
                    // A code of "0" means success; any other code is reported through
                    // Tools.resultErrorMessage and ends the run.
                    if (Integer.parseInt(response.body().getCode()) == 0) {
                        LoadDialogUtils.closeDialog(mDialog);
                        System.out.println("--------response.body().getData().getZipUrl() is " + response.body().getData().getFormalExamPaperUrl());
                        MyApplication.getInstance().getMyExam().setFormalExamPaperUrl(response.body().getData().getFormalExamPaperUrl());
                        MyApplication.getInstance().getMyExam().setFormalExamPaperMd5(response.body().getData().getFormalExamPaperMd5());
                        String url = response.body().getData().getFormalExamPaperUrl();
                        // fileName is the last URL segment and dir is the part before its first
                        // dot: ".../paper_9.zip" gives "paper_9.zip" and "paper_9", and "a.b.zip"
                        // gives dir "a".
                        fileName = url.substring(url.lastIndexOf("/") + 1);
                        String fileNames[] = fileName.split("\\.");
                        MyApplication.getInstance().getMyExam().setDir(fileNames[0]);
                        Gson json = new Gson();
                        String data = json.toJson(MyApplication.getInstance().getMyExam());
                        // Persisted before the download starts, so a later launch sees the same
                        // URL, MD5 and folder.
                        Tools.persistentObject(context, data);
                        // Clears a cancel left by an earlier attempt so it does not stop this
                        // download.
                        cancelDownload = false;
                        checkFile();
                    } else {
                        System.out.println("-------------------onerror");
                        Tools.resultErrorMessage(response, context);
                        LoadDialogUtils.closeDialog(mDialog);
                        isRuning = false;
                    }
                } else {
                    LoadDialogUtils.closeDialog(mDialog);
                    isRuning = false;
                    Tools.connectFailure(context);
                }
            }

            @Override
            public void onFailure(Call<UserSignInfo> call, Throwable t) {
                System.out.println("------------info-------onFailure");
                LoadDialogUtils.closeDialog(mDialog);
                isRuning = false;
                Tools.connectFailure(context);
            }
        });
    }

    /**
     * Checks in order: a missing zip is downloaded; a missing folder or a folder without
     * content.json is unpacked again; otherwise the paper is loaded at once. The MD5 is checked
     * only after a download, never on a zip that is already there.
     */
    public void checkFile() {
        if (!Tools.fileIsExists(URLUtils.SAVEPATH + "/" + fileName)) {
            isZipDownload = true;
            downloadFile(MyApplication.getInstance().getMyExam().getFormalExamPaperUrl());
        } else if (!Tools.fileIsExists(URLUtils.SAVEPATH + "/" + MyApplication.getInstance().getMyExam().getDir())) {
            unzipExamFile(URLUtils.SAVEPATH, fileName, MyApplication.getInstance().getMyExam().getDir());
        } else if (!Tools.fileIsExists(URLUtils.SAVEPATH + "/" + MyApplication.getInstance().getMyExam().getDir() + "/content.json")) {
            unzipExamFile(URLUtils.SAVEPATH, fileName, MyApplication.getInstance().getMyExam().getDir());
        } else {
            checkExamNotDownload(URLUtils.SAVEPATH, MyApplication.getInstance().getMyExam().getDir());
        }

    }

    /**
     * Posts code 5, unpacks savePath/zipFileName into savePath/dir, and on success continues to
     * toView on the calling thread. An IOException clears isRuning and shows the retry dialog
     * instead of loading.
     */
    public void unzipExamFile(String savePath, String zipFileName, String dir) {
        Message message0 = new Message();
        message0.what = 5;
        handler.sendMessage(message0);
        try {
            Tools.unzipFile(savePath + "/" + zipFileName, savePath + "/" + dir);
            Message message = new Message();
            message.what = 6;
            handler.sendMessage(message);
            checkExamNotDownload(savePath, dir);
        } catch (IOException ioe) {
            System.out.println("题目加载失败,请重试 e " + ioe);
            Message message = new Message();
            message.what = 6;
            isRuning = false;
            handler.sendMessage(message);
            showDownloadFailedDialog();
        } finally {
            Message message = new Message();
            message.what = 6;
            handler.sendMessage(message);
        }
    }

    /**
     * Passes straight through to toView.
     */
    public void checkExamNotDownload(String savePath, String dir) {
        toView(savePath, dir);
    }

    /**
     * Returns at once with code 7 when a cancel is pending. Otherwise a new thread posts code 0 to
     * show the progress dialog and enqueues the request; the OkHttp callbacks run on OkHttp's own
     * threads.
     */
    public void downloadFile(String url) {
        if (cancelDownload) {
            Message message = new Message();
            message.what = 7;
            handler.sendMessage(message);
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                Message message0 = new Message();
                message0.what = 0;
                handler.sendMessage(message0);
                Log.i("DOWNLOAD", "startTime=" + System.currentTimeMillis());
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder().url(url).build();
                client.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(okhttp3.Call call, IOException e) {
                        Message message = new Message();
                        message.what = 2;
                        handler.sendMessage(message);
                        e.printStackTrace();
                        Log.i("DOWNLOAD", "download failed");
                        onDownloadFailed();
                    }

                    @Override
                    public void onResponse(okhttp3.Call call, final okhttp3.Response response) {
                        InputStream is = null;
                        byte[] buf = new byte[2048];
                        int len;
                        FileOutputStream fos = null;
                        // The zip goes into SAVEPATH itself; any other file goes into the exam
                        // folder SAVEPATH/dir.
                        String savePath = URLUtils.SAVEPATH;
                        if (!isZipDownload) {
                            savePath += "/" + MyApplication.getInstance().getMyExam().getDir();
                        }
                        System.out.println("savePath is " + savePath);
                        try {
                            // A non-2xx status is sent to the catch block, so it is handled like
                            // any other download error.
                            if (!response.isSuccessful()) {
                                throw new IOException("HTTP " + response.code());
                            }
                            is = response.body().byteStream();
                            // contentLength is -1 when the server gives no length; progress is
                            // then never reported, though the file is still written.
                            long total = response.body().contentLength();
                            File file = new File(savePath, url.substring(url.lastIndexOf("/") + 1));
                            fos = new FileOutputStream(file);
                            long sum = 0;
                            while ((len = is.read(buf)) != -1) {
                                // The cancel flag is checked after each 2048-byte read, so a
                                // cancel stops the download within one chunk.
                                if (cancelDownload) {
                                    break;
                                }
                                fos.write(buf, 0, len);
                                sum += len;
                                if (total > 0) {
                                    // Progress is a float ratio cut to an int: 512 of 2048 bytes
                                    // gives 0.25 * 100 = 25.
                                    int progress = (int) (sum * 1.0f / total * 100);
                                    onDownloading(progress);
                                }
                            }
                            fos.flush();
                            // A cancelled download removes the partial file and posts code 7, so
                            // neither success nor failure is reported.
                            if (cancelDownload) {
                                file.delete();
                                Message message = new Message();
                                message.what = 7;
                                handler.sendMessage(message);
                                return;
                            }
                            onDownloadSuccess();
                        } catch (Exception e) {
                            System.out.println("初始化失败请重试 e " + e);
                            new File(savePath, url.substring(url.lastIndexOf("/") + 1)).delete();
                            Message message = new Message();
                            message.what = 2;
                            handler.sendMessage(message);
                            e.printStackTrace();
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
                Looper.myLooper().quit();
                Looper.loop();
            }
        });
        thread.start();
        System.out.println("-------thread is " + thread.isAlive());
    }

    /**
     * A non-cancellable dialog whose only button calls info again, which fetches the URL and MD5
     * anew before the next download.
     */
    private void showDownloadFailedDialog() {
        View v = LayoutInflater.from(context).inflate(R.layout.one_btn_dialog_layout, null, false);
        final AlertDialog aDialog = new AlertDialog.Builder(context)
                .setView(v).create();
        aDialog.setCancelable(false);
        ImageView imageView = v.findViewById(R.id.dialog_image);
        imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.download_failed_dialog_img));
        TextView titleTextView = v.findViewById(R.id.alert_Title_text);
        titleTextView.setText("考试资源下载失败，请重试");
        TextView rightBtn = v.findViewById(R.id.btn_agree_high_opion);
        rightBtn.setText("重试");
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                aDialog.dismiss();
                info();
            }
        });
        aDialog.show();
        // The width is set after show and is six sevenths of the screen, using integer division:
        // 1080 px gives 1080 / 7 = 154, then 154 * 6 = 924.
        aDialog.getWindow().setLayout((context.getResources().getDisplayMetrics().widthPixels / 7) * 6, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onDownloadCancelCallback() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        cancelDownload = true;
    }

    /**
     * Replaces any open dialog with a non-cancellable loading dialog, marks the run as active and
     * asks the server for its current time.
     */
    public void getNowTime() {
        if (mDialog != null) {
            LoadDialogUtils.closeDialog(mDialog);
        }
        mDialog = LoadDialogUtils.createLoadingDialog(context, "");
        mDialog.setCancelable(false);
        Tools.getPersistentObject();
        isRuning = true;
        String time = System.currentTimeMillis() + "";
        String token_key = EncryptUtils.md5(Tools.getLoginUser(context).getToken() + time).substring(0, 16);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(token_key))
                .build();
        PostRequest_Interface api = retrofit.create(PostRequest_Interface.class);
        Map<String, Object> map = new HashMap<>();
        map.put("uid", Tools.getLoginUser(context).getId());
        Gson gson = new Gson();
        String value = gson.toJson(map);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(value, token_key));
        api.now(Tools.getLoginUser(context).getToken(), URLUtils.APP_NAME,
                URLUtils.AccessKeyId, URLUtils.ENV, Tools.getVersionName(context), time,
                Tools.getSignature(context, time),
                body).enqueue(new retrofit2.Callback<NowResult>() {
            @Override
            public void onResponse(Call<NowResult> call, Response<NowResult> response) {
                if (response.body() != null) {
                    System.out.println("----------MyExamAdapter /api/app/date/now");
                    LoadDialogUtils.closeDialog(mDialog);
                    // sysTime is read as milliseconds, and both window bounds are parsed from
                    // "yyyy-MM-dd HH:mm:ss" strings; both bounds are inclusive.
                    nowTime = Long.parseLong(response.body().getData().getSysTime());
                    long loginStartTime = DateTools.stringToLong(MyApplication.getInstance().getMyExam().getLoginStartTimeVal(), "yyyy-MM-dd HH:mm:ss");
                    long loginEndTime = DateTools.stringToLong(MyApplication.getInstance().getMyExam().getLoginEndTimeVal(), "yyyy-MM-dd HH:mm:ss");
                    System.out.println("---------------------- loginStartTime is " + loginStartTime);
                    System.out.println("---------------------- endStartTime is " + loginEndTime);
                    if (nowTime >= loginStartTime && nowTime <= loginEndTime) {
                        toBeginExam();
                    } else {
                        // Outside the window the exam can still be entered once there is a
                        // first-login date; a null value turns into the string "null" by
                        // concatenation and blocks entry.
                        if (("" + MyApplication.getInstance().getMyExam().getFirstLoginDateVal()).equalsIgnoreCase("null")) {
                            isRuning = false;
                            Tools.showToast(context, "当前考试不可进入，请查看考试时间");
                        } else {
                            toBeginExam();
                        }
                    }
                } else {
                    // A response without a body ends the run with an error toast.
                    isRuning = false;
                    LoadDialogUtils.closeDialog(mDialog);
                    Tools.showToast(context, "获取时间错误");
                }
            }

            @Override
            public void onFailure(Call<NowResult> call, Throwable t) {
                Tools.connectFailure(context);
                isRuning = false;
                LoadDialogUtils.closeDialog(mDialog);
            }
        });
    }

    /**
     * Closes the loading dialog, stops further touches, posts the join event and shows the start
     * dialog.
     */
    public void toBeginExam() {
        if (mDialog != null) {
            LoadDialogUtils.closeDialog(mDialog);
        }
        isCanTouch = false;
        eventAdd();
        showQuestion();
    }

    /**
     * Builds the start view through a new BeginPracitceActivity instance; its button closes the
     * dialog and calls toExam with a null first argument.
     */
    private void showQuestion() {
        final BeginPracitceActivity beginPracitceActivity = new BeginPracitceActivity();
        View v = beginPracitceActivity.initDownloadView(context);
        AppCompatTextView btnAdd = v.findViewById(R.id.begin_exam_button);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadDialog.dismiss();
                beginPracitceActivity.toExam(null, downloadDialog);
            }
        });
        // The dialog is assigned before it is shown, so the button's listener always finds it set.
        downloadDialog = new AlertDialog.Builder(context)
                .setView(v).create();
        downloadDialog.setCancelable(true);
        downloadDialog.show();
    }


    /**
     * Reports a "join" event with device and app details; the callbacks are empty, so neither
     * success nor failure changes anything here.
     */
    public void eventAdd() {
        String time = System.currentTimeMillis() + "";
        String token_key = EncryptUtils.md5(Tools.getLoginUser(context).getToken() + time).substring(0, 16);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(token_key))
                .build();
        PostRequest_Interface api = retrofit.create(PostRequest_Interface.class);
        Map<String, Object> map = new HashMap<>();
        map.put("uid", Tools.getLoginUser(context).getId());
        map.put("appOpDate", System.currentTimeMillis());
        map.put("clientName", "ArtPlatform_andorid");
        map.put("clientSys", "android");
        // Build.VERSION.SDK is a string and is parsed to an Integer for the payload.
        map.put("clientSysVer", Integer.valueOf(Build.VERSION.SDK));
        map.put("clientVer", Tools.getVersionName(context));
        map.put("deviceName", Build.BRAND + " " + Build.MODEL);
        map.put("opCode", "join");
        map.put("opJsonVal", "");
        map.put("paperId", MyApplication.getInstance().getMyExam().getPaperId());
        map.put("paperQuestionId", "");
        map.put("questionId", "");
        map.put("questionVer", "");
        map.put("userPaperUuid", "");
        map.put("userSignId", MyApplication.getInstance().getMyExam().getId());
        Gson gson = new Gson();
        String value = gson.toJson(map);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(value, token_key));
        api.add(Tools.getLoginUser(context).getToken(), URLUtils.APP_NAME,
                URLUtils.AccessKeyId, URLUtils.ENV, Tools.getVersionName(context), time,
                Tools.getSignature(context, time),
                body).enqueue(new retrofit2.Callback<CancelOrderResult>() {
            @Override
            public void onResponse(Call<CancelOrderResult> call, Response<CancelOrderResult> response) {
            }

            @Override
            public void onFailure(Call<CancelOrderResult> call, Throwable t) {
            }
        });
    }

    /**
     * A cancellable one-button help dialog explaining that practice exams are not scored and can
     * be submitted more than once; its image is hidden and its text is aligned to the start.
     */
    private void showExamDialog() {
        View v = LayoutInflater.from(context).inflate(R.layout.one_btn_dialog_layout, null, false);
        final AlertDialog aDialog = new AlertDialog.Builder(context)
                .setView(v).create();
        aDialog.setCancelable(true);
        ImageView imageView = v.findViewById(R.id.dialog_image);
        imageView.setVisibility(View.GONE);
        TextView titleTextView = v.findViewById(R.id.alert_Title_text);
        titleTextView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        titleTextView.setText("什么是模拟考/练习考？\n\n模拟考/练习考是为了让考生熟悉考试流程而存在，不计算成绩，可多次提交");
        TextView rightBtn = v.findViewById(R.id.btn_agree_high_opion);
        rightBtn.setText("我已知晓");
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                aDialog.dismiss();
            }
        });
        aDialog.show();
        aDialog.getWindow().setLayout((context.getResources().getDisplayMetrics().widthPixels / 7) * 6, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
