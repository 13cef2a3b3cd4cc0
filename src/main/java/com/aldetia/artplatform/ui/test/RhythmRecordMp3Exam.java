/*
 * Builds one sung-answer question and runs it: createRhythmRecordMp3Exam must be called first,
 * because it sets the context, exam and views every other method uses. The record button switches
 * between startRecord and resolveStopRecord, and the play button between playAnswer and
 * stopPlayer. Whether recorder or player is null is the only mode flag, and both click handlers
 * test it. A finished take goes through saveAnswer into the local answer row, which also stores
 * how many takes are left, and the counter text is redrawn from that value. The clock runs on the
 * main-thread handler while recording.
 */
package com.aldetia.artplatform.ui.test;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.Exam;
import com.aldetia.artplatform.ui.model.StatusModel;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.artplatform.ui.utils.audio.audio.MP3RadioStreamDelegate;
import com.aldetia.artplatform.ui.utils.audio.audio.MP3RadioStreamPlayer;
import com.ibbhub.mp3recorderlib.Mp3Recorder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * A sung answer recorded from the microphone (types 30 and 61). The take is written to
 * SAVEPATH/<exam dir>/<ms>.mp3 and its name kept in the row's startTime with status "0", so the
 * upload service sends it and puts its URL in answers. The row's answerCount is the number of
 * takes left (submitNum; "-1" = no limit).
 */
public class RhythmRecordMp3Exam implements MP3RadioStreamDelegate {

    public TestStemView testStemView;

    private Context context;
    private Exam exam;
    private long examId;
    private String userSignId;
    private TextView countText;
    private TextView statusText;
    private TextView recordButton;
    private TextView playButton;
    /**
     * Non-null only while a take is being recorded; the record button, the clock task and
     * resolveStopRecord all decide what to do from this.
     */
    private Mp3Recorder recorder;
    /**
     * Name of the take in progress; it becomes answerName only after the file is found on disk
     * when recording stops.
     */
    private String recordingName;
    /**
     * Name of the kept take that playAnswer plays; null until a take is saved or restored through
     * setAnswer.
     */
    private String answerName;
    /**
     * Taken from elapsedRealtime, so changing the wall clock does not change the shown duration.
     */
    private long recordStart;
    /**
     * Non-null only while playing; stopPlayer clears it before stopping, so the stopped callback
     * does not release the same player twice.
     */
    private MP3RadioStreamPlayer player;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable clockTask = new Runnable() {
        @Override
        public void run() {
            // Ends the loop once a stop has cleared recorder, even if a tick was already queued.
            if (recorder == null) {
                return;
            }
            // Whole seconds since start; for example 75 s shows as 01:15.
            long seconds = (SystemClock.elapsedRealtime() - recordStart) / 1000;
            statusText.setText(String.format(Locale.CHINA, "录音中 %02d:%02d", seconds / 60, seconds % 60));
            handler.postDelayed(this, 1000);
        }
    };

    public void createRhythmRecordMp3Exam(Context context, Exam exam, RelativeLayout testStemLayout, LinearLayout testAnswerLayout,
                                          String nextButtonStatus, RelativeLayout buttonLayout) {
        this.context = context;
        this.exam = exam;
        // The ids for the row lookup come from the current exam paper, not from the question
        // object.
        examId = MyApplication.getInstance().getMyExam().getPaperId();
        userSignId = MyApplication.getInstance().getMyExam().getId() + "";
        // The take limit is reset from submitNum each time the question is built.
        exam.setAnswerCount(exam.getQuestionListModel().getSubmitNum());

        testStemView = new TestStemView(context, exam);
        testStemLayout.addView(testStemView.initView());

        View view = LayoutInflater.from(context).inflate(R.layout.view_test_rhythm_record_answer, null);
        countText = view.findViewById(R.id.rhythm_record_count_text);
        statusText = view.findViewById(R.id.rhythm_record_status_text);
        recordButton = view.findViewById(R.id.rhythm_record_button);
        playButton = view.findViewById(R.id.rhythm_record_play_button);
        testAnswerLayout.addView(view);
        // A negative limit is passed as -1 so the counter is hidden; otherwise left equals the
        // limit, so the counter starts at 0/N.
        showCount(exam.getAnswerCount() < 0 ? -1 : exam.getAnswerCount());
        statusText.setText("点击下方按钮开始录音");
        playButton.setVisibility(View.GONE);

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recorder != null) {
                    resolveStopRecord();
                } else {
                    startRecord();
                }
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) {
                    stopPlayer();
                } else {
                    playAnswer();
                }
            }
        });

        AppCompatTextView nextButton;
        // With openLinkAnswer "0", the two-button bar is always added; statuses other than "1" and
        // "2" then add the single-button bar below it as well, and that bar's button becomes
        // nextButton.
        if (MyApplication.getInstance().getMyExam().getOpenLinkAnswer().equalsIgnoreCase("0")) {
            View bottomButtonsView = LayoutInflater.from(context).inflate(R.layout.view_test_previos_btn_two, null);
            buttonLayout.addView(bottomButtonsView);
            if (nextButtonStatus.equalsIgnoreCase("1")) {
                nextButton = bottomButtonsView.findViewById(R.id.test_button);
                nextButton.setText("下一题");
            } else if (nextButtonStatus.equalsIgnoreCase("2")) {
                nextButton = bottomButtonsView.findViewById(R.id.test_button);
                nextButton.setText("完成考试");
            } else {
                View oneBottomButtonsView = LayoutInflater.from(context).inflate(R.layout.view_test_btn_one, null);
                buttonLayout.addView(oneBottomButtonsView);
                nextButton = oneBottomButtonsView.findViewById(R.id.test_button);
                nextButton.setText(nextButtonStatus.equalsIgnoreCase("-1") ? "完成考试" : "下一题");
            }
        } else {
            View oneBottomButtonsView = LayoutInflater.from(context).inflate(R.layout.view_test_btn_one, null);
            buttonLayout.addView(oneBottomButtonsView);
            nextButton = oneBottomButtonsView.findViewById(R.id.test_button);
            // On this path "2" also counts as the last question, the same as "-1".
            nextButton.setText(nextButtonStatus.equalsIgnoreCase("-1") || nextButtonStatus.equalsIgnoreCase("2") ? "完成考试" : "下一题");
        }
        // The exam travels on the view's tag, so whoever handles the next click can read the
        // question from the button.
        nextButton.setTag(exam);
    }

    /**
     * Looks the row up by paper id, group, b id, question id and user sign id; callers only read
     * element 0.
     */
    private ArrayList<StatusModel> selectRow() {
        return Tools.selectWithExamIdAndTestId(context, examId + "", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), userSignId);
    }

    private File answerDir() {
        return new File(URLUtils.SAVEPATH + "/" + MyApplication.getInstance().getMyExam().getDir());
    }

    /**
     * Hidden whenever the limit is negative. Otherwise it shows used/limit, for example limit 3
     * and left 1 give 2/3; a negative left counts as 0 used.
     */
    private void showCount(int left) {
        if (exam.getAnswerCount() < 0) {
            countText.setVisibility(View.GONE);
        } else {
            countText.setVisibility(View.VISIBLE);
            int used = left < 0 ? 0 : exam.getAnswerCount() - left;
            countText.setText("最大支持录制 " + used + "/" + exam.getAnswerCount() + " 次");
        }
    }

    private void startRecord() {
        // The request is asynchronous, so this returns without recording; the user taps again once
        // permission is granted. 1002 is the request code the activity receives back.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (context instanceof Activity) {
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.RECORD_AUDIO}, 1002);
            }
            Tools.showToast(context, "请允许使用麦克风后再录音");
            return;
        }
        ArrayList<StatusModel> answers = selectRow();
        // Only an explicit "0" blocks recording; a missing row or any other count lets a new take
        // start.
        if (answers.size() > 0 && "0".equals(answers.get(0).getAnswerCount())) {
            Tools.showToast(context, "该题答题次数已达上限");
            return;
        }
        // Any playback is stopped first so the speaker and the microphone are not used at the same
        // time.
        stopPlayer();
        File dir = answerDir();
        if (!dir.exists() && !dir.mkdirs()) {
            Tools.showToast(context, "无法创建录音文件");
            return;
        }
        // A millisecond name gives each take its own file; earlier takes stay on disk.
        recordingName = System.currentTimeMillis() + ".mp3";
        recorder = new Mp3Recorder();
        recorder.start(new File(dir, recordingName).getAbsolutePath());
        recordStart = SystemClock.elapsedRealtime();
        recordButton.setText("结束录音");
        playButton.setVisibility(View.GONE);
        handler.post(clockTask);
    }

    /**
     * Stops a running recording and keeps the take as the answer.
     */
    public void resolveStopRecord() {
        // A second stop with no recorder running does nothing.
        if (recorder == null) {
            return;
        }
        recorder.stop();
        // Cleared before the UI changes so a clock tick that is already queued returns at once.
        recorder = null;
        handler.removeCallbacks(clockTask);
        recordButton.setText("重新录音");
        File file = new File(answerDir(), recordingName);
        // A missing file keeps the earlier answer; the play button only comes back if there was
        // one.
        if (!file.exists()) {
            statusText.setText("录音失败，请重新录音");
            if (answerName != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            return;
        }
        saveAnswer(recordingName);
        answerName = recordingName;
        statusText.setText("已录音");
        playButton.setVisibility(View.VISIBLE);
    }

    private void saveAnswer(String fileName) {
        ArrayList<StatusModel> answers = selectRow();
        if (answers.size() > 0) {
            String count = answers.get(0).getAnswerCount();
            // A blank count falls back to the exam's limit; a count that isn't a number throws
            // NumberFormatException here.
            int before = count == null || count.trim().isEmpty() ? exam.getAnswerCount() : Integer.parseInt(count.trim());
            // Counts down and floors at 0, while any negative stays "-1" (no limit); for example
            // "3" gives "2" and "0" stays "0".
            String left = before < 0 ? "-1" : Math.max(before - 1, 0) + "";
            // Writes the file name and exam dir to the row, then status "0", then an empty answer
            // text along with the new count of takes left.
            Tools.updateNeedUploadWithExamIdAndTestId(context, examId + "", exam.getGroupId(), exam.getbId(), exam.getQuestionId(),
                    userSignId, fileName, exam.getDir());
            Tools.updateStatusWithExamIdAndTestId(context, examId + "", exam.getGroupId(), exam.getbId(), exam.getQuestionId(),
                    userSignId, "0", "");
            Tools.updateAnswerWithExamIdAndTestIdAndAnswerCount(context, examId + "", exam.getGroupId(), exam.getbId(),
                    exam.getQuestionId(), userSignId, "", left);
            showCount("-1".equals(left) ? -1 : Integer.parseInt(left));
        } else {
            // First take with no row yet: the limit minus one, so a submitNum of 2 leaves "1".
            String left = exam.getAnswerCount() < 0 ? "-1" : (exam.getAnswerCount() - 1) + "";
            Tools.insertNeedUploadAnswer(context, examId + "", exam.getGroupId(), exam.getbId(), userSignId, exam.getQuestionId(),
                    exam.getQuestionListModel().getQuestionVer(), exam.getQuestionListModel().getQuestionDto().getTypeCode(),
                    left, fileName, exam.getDir());
            showCount("-1".equals(left) ? -1 : Integer.parseInt(left));
        }
    }

    /**
     * Restores the saved take: the last name in the row's startTime.
     */
    public void setAnswer(String fileNames) {
        if (fileNames == null) {
            return;
        }
        // Several names may be stored comma-separated; the last one is treated as the current
        // take, so "a.mp3,b.mp3" restores b.mp3.
        String[] names = Tools.trimArray(fileNames.split(","));
        if (names.length == 0) {
            return;
        }
        answerName = names[names.length - 1].trim();
        statusText.setText("已录音");
        recordButton.setText("重新录音");
        playButton.setVisibility(View.VISIBLE);
        ArrayList<StatusModel> answers = selectRow();
        // A count that is not a number is ignored and the counter keeps what create showed.
        if (answers.size() > 0 && answers.get(0).getAnswerCount() != null && !answers.get(0).getAnswerCount().isEmpty()) {
            try {
                showCount(Integer.parseInt(answers.get(0).getAnswerCount()));
            } catch (NumberFormatException ignored) {
            }
        }
    }

    private void playAnswer() {
        if (answerName == null) {
            return;
        }
        player = new MP3RadioStreamPlayer();
        // The setter is given a local file path from the same directory the takes are written to.
        player.setUrlString(new File(answerDir(), answerName).getAbsolutePath());
        player.setDelegate(this);
        try {
            player.play();
            playButton.setText("停止播放");
        } catch (IOException e) {
            e.printStackTrace();
            // Cleared on failure so the next tap starts a fresh player instead of calling
            // stopPlayer.
            player = null;
            Tools.showToast(context, "录音无法播放");
        }
    }

    /**
     * Stops the playback of the recorded take.
     */
    public void stopPlayer() {
        if (player != null) {
            // The field is cleared before stop, so the stopped callback sees a different player
            // and leaves the release to this method.
            MP3RadioStreamPlayer current = player;
            player = null;
            current.stop();
            current.release();
        }
        // The check lets stopPlayer be called before create has set up the views.
        if (playButton != null) {
            playButton.setText("播放录音");
        }
    }

    @Override
    public void onRadioPlayerPlaybackStarted(MP3RadioStreamPlayer player) {
    }

    @Override
    public void onRadioPlayerStopped(MP3RadioStreamPlayer player) {
        // Releases only the current player; one already detached by stopPlayer is released there
        // instead.
        if (this.player == player) {
            this.player = null;
            player.release();
        }
        playButton.setText("播放录音");
    }

    @Override
    public void onRadioPlayerError(MP3RadioStreamPlayer player) {
        // An error is handled like a normal stop: the player is released and the button label
        // reset.
        onRadioPlayerStopped(player);
    }

    @Override
    public void onRadioPlayerBuffering(MP3RadioStreamPlayer player) {
    }
}
