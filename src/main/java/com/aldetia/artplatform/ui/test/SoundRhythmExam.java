/*
 * Runs a rhythm-tapping question: the user starts an attempt, waits through a three-step countdown
 * while the question audio starts, and taps a drum button whose timestamps are saved as a
 * comma-separated answer. createSoundRhythmExam builds the views and wires the start/stop button,
 * the drum button and the navigation button. The start/stop button and the drum button both use
 * soundPlayTime to tell whether an attempt is running. The sound callbacks set soundPlayTime when
 * audio starts and clear it when audio stops. A separate replay path reads the stored answer back,
 * turns it into millisecond offsets, and drives a 1 ms timer that posts tick messages to the
 * handler.
 */
package com.aldetia.artplatform.ui.test;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.Exam;
import com.aldetia.artplatform.ui.model.StatusModel;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.audio.audio.MP3RadioStreamDelegate;
import com.aldetia.artplatform.ui.utils.audio.audio.MP3RadioStreamPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the callback target for both the question-stem sound (SoundPlayCallback) and the MP3
 * stream player used for replay (MP3RadioStreamDelegate).
 */
public class  SoundRhythmExam implements SoundPlayCallback, MP3RadioStreamDelegate {
    private MP3RadioStreamPlayer player;
    private Context context;
    private Exam exam;
    public TestStemView testStemView;

    private AppCompatTextView test_button;
    private AlertDialog countDownDialog;
    private TextView count_down_text;
    private LinearLayout rhythmAnswerSoundLayout;
    private TextView rhythm_answer_status_text;
    private TextView rhythm_answer_number_text;
    private MediaPlayer clickPlayer;
    private Map<Integer, Integer> soundmap = new HashMap<Integer, Integer>();
    /**
     * Holds the raw wall-clock timestamps of every tap. It is only replaced when
     * createSoundRhythmExam runs, so taps from successive attempts accumulate in it.
     */
    private ArrayList drumList;

    /**
     * Set once a tap has been saved during the current attempt. The stop branch of the start
     * button reads it to decide whether to give the attempt back.
     */
    private boolean isSave=false;

    /**
     * Wall-clock milliseconds when the stem audio started, or 0 while no attempt is running. Both
     * the start button and the drum button branch on this zero test.
     */
    private long soundPlayTime;

    /**
     * Defaults to false, so playAnswerSoundOnClicked only starts a replay after a stop or error
     * callback has set it.
     */
    private boolean isCanPlay;

    private String userSignId;
    private long examId;

    /**
     * Attempts left. The value -1 is never decremented or incremented, and negative values hide
     * the counter text.
     */
    private int answerCount;

    /**
     * Must run on a thread with a Looper, with an Activity as context, because the handler binds
     * to the constructing thread and showCountDownDialog casts the context. The exam's answer
     * count is first synced from the question's submit number, so the later reads see that value.
     */
    public void createSoundRhythmExam(final Context context, final Exam exam, RelativeLayout stemLayout, LinearLayout answerLayout, String examSheetPosition, RelativeLayout buttonLayout) {
        this.context=context;
        this.exam = exam;
        // 同步作答次数
        exam.setAnswerCount(exam.getQuestionListModel().getSubmitNum());

        // userSignId and examId, together with the exam's group, b and question ids, form the key
        // for every stored-answer lookup in this class.
        userSignId = MyApplication.getInstance().getMyExam().getId() + "";
        examId = MyApplication.getInstance().getMyExam().getPaperId();
        //创建stemLayout
        drumList = new ArrayList();
        soundPlayTime = 0;
        testStemView = new TestStemView(context, exam, this);
        stemLayout.addView(testStemView.initView());
        //创建作答区域View
        View answerView = LayoutInflater.from(context).inflate(R.layout.view_test_sound_rhythm_answer, null);
        answerLayout.addView(answerView);
        rhythmAnswerSoundLayout = answerView.findViewById(R.id.rhythm_answer_sound_layout);
        rhythm_answer_status_text = answerView.findViewById(R.id.rhythm_answer_status_text);

        //创建 开始作答按钮
        test_button = (AppCompatTextView) answerView.findViewById(R.id.test_button);
        test_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When soundPlayTime is 0, no attempt is running, so the click starts one;
                // otherwise the click stops the running attempt.
                if (soundPlayTime==0) {
                    //判断作答次数 是否达到上限
                    ArrayList answers = Tools.selectWithExamIdAndTestId(context, examId + "", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), userSignId);
                    // Only a stored remaining count of exactly 0 blocks a new attempt. A missing
                    // record, a null count or a negative count lets it proceed.
                    if (answers.size()>0) {
                        if (((StatusModel)answers.get(0)).getAnswerCount()!=null) {
                            if (Integer.parseInt(((StatusModel)answers.get(0)).getAnswerCount())==0) {
                                Tools.showToast(context, "该题答题次数已达上限");
                                return;
                            }
                        }
                    }
                    // Starts a fresh attempt by charging it up front: for example, 3 becomes 2
                    // before the countdown appears.
                    isSave=false;
                    if (answerCount!=-1) {
                        answerCount--;
                    }
                    showCountDownDialog();
                } else {
                    // If the user stops before any tap was saved, the charged attempt is returned,
                    // so 2 goes back to 3. If a tap was saved, the attempt stays used.
                    if (answerCount!=-1 && !isSave) {
                        answerCount++;
                    }
                    testStemView.stopSoundOnClicked();
                    test_button.setBackground(context.getResources().getDrawable(R.drawable.orange_shape));
                    test_button.setText("开始答题");
                }
            }
        });
        rhythm_answer_number_text = (TextView) answerView.findViewById(R.id.rhythm_answer_number_text);

        answerCount = exam.getAnswerCount();

        System.out.println("------------exam is " + exam.toString());
        //检查 是否需要显示 作答剩余次数
        if (exam.getAnswerCount()<0) {
            rhythm_answer_number_text.setVisibility(View.GONE);
        } else {
            String text = "剩余答题次数 " + 0 + "/" + exam.getAnswerCount() + " ";
            SpannableString word = new SpannableString(text);
            rhythm_answer_number_text.setText(word);
        }
        //检查作答次数
        ArrayList answers = Tools.selectWithExamIdAndTestId(context, examId + "", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), userSignId);
        // A stored non-negative count overrides the value taken from the exam. A stored negative
        // count leaves the exam's value in place.
        if (answers.size()>0) {
            if (((StatusModel)answers.get(0)).getAnswerCount()!=null) {
                if (Integer.parseInt(((StatusModel)answers.get(0)).getAnswerCount())>=0) {
                    answerCount = Integer.parseInt(((StatusModel)answers.get(0)).getAnswerCount());
                }
            }
        }


        //创建鼓点按钮
        Button drumBtn = answerView.findViewById(R.id.sound_rhythm_drum_button);
        drumBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN records and saves the tap, and ACTION_UP restores the idle
                // background. Returning false on every path leaves the touch event unconsumed.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    long drumTime = System.currentTimeMillis();
                    System.out.println("drumTime is " + drumTime);
                    // The timestamp is added before the audio check below, so a tap rejected there
                    // still stays in drumList and is included in later saves.
                    drumList.add(drumTime);
                    v.setBackgroundResource(R.drawable.drumin);
                    //判断 是否有音频
                    if (exam.getQuestionListModel().getQuestionDto().getDetailInfo().get("audioUrl") == null || ((String)exam.getQuestionListModel().getQuestionDto().getDetailInfo().get("audioUrl")).isEmpty() || ((String)exam.getQuestionListModel().getQuestionDto().getDetailInfo().get("audioUrl")).equalsIgnoreCase("")) {
                        //不需要音频
                    }else{
                        //需要音频
                        if (soundPlayTime==0) {
                            // Questions with a non-empty audioUrl reject taps until audio has
                            // started. Questions without audio save taps even while soundPlayTime
                            // is still 0.
                            Tools.showToastShort(context, "请点击开始答题，开始答题");
                            return false;
                        }
                    }

                    //作答时间+鼓点时间
                    String answer=soundPlayTime+"";
                    // Builds the start time followed by every tap so far. For example, a start of
                    // 1000 with taps at 1500 and 2300 gives "1000,1500,2300". Each tap rewrites
                    // the whole list in storage.
                    for (int i = 0; i < drumList.size(); i++) {
                        answer+=","+drumList.get(i);
                    }

                    // Marks the attempt as used, so a later stop click will not refund it.
                    isSave=true;
                    saveAnswers(context, MyApplication.getInstance().getMyExam().getPaperId(), exam, answer);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundResource(R.drawable.drumout);
                }
                return false;
            }
        });


        //add Test Previos two Btn
        AppCompatTextView nextButton;
        // With openLinkAnswer "0", positions "1" and "2" use the two-button layout. Any other
        // position adds that layout plus the one-button layout, and labels the one-button view's
        // button.
        if (MyApplication.getInstance().getMyExam().getOpenLinkAnswer().equalsIgnoreCase("0")) {
            View buttonTwoView = LayoutInflater.from(context).inflate(R.layout.view_test_previos_btn_two, null);
            buttonLayout.addView(buttonTwoView);
            if (examSheetPosition.equalsIgnoreCase("1")) {
                nextButton = (AppCompatTextView) buttonTwoView.findViewById(R.id.test_button);
                nextButton.setText("下一题");
            } else if (examSheetPosition.equalsIgnoreCase("2")) {
                nextButton = (AppCompatTextView) buttonTwoView.findViewById(R.id.test_button);
                nextButton.setText("完成考试");
            } else {
                View buttonOneView = LayoutInflater.from(context).inflate(R.layout.view_test_btn_one, null);
                buttonLayout.addView(buttonOneView);
                if (examSheetPosition.equalsIgnoreCase("-1")) {
                    nextButton = (AppCompatTextView) buttonOneView.findViewById(R.id.test_button);
                    nextButton.setText("完成考试");
                } else {
                    nextButton = (AppCompatTextView) buttonOneView.findViewById(R.id.test_button);
                    nextButton.setText("下一题");
                }
            }
        } else {
            //add Test One Btn
            View buttonOneView = LayoutInflater.from(context).inflate(R.layout.view_test_btn_one, null);
            buttonLayout.addView(buttonOneView);
            // In the one-button layout, positions "-1" and "2" get the finish label and every
            // other position gets the next label.
            if (examSheetPosition.equalsIgnoreCase("-1") || examSheetPosition.equalsIgnoreCase("2")) {
                nextButton = (AppCompatTextView) buttonOneView.findViewById(R.id.test_button);
                nextButton.setText("完成考试");
            } else {
                nextButton = (AppCompatTextView) buttonOneView.findViewById(R.id.test_button);
                nextButton.setText("下一题");
            }
        }
        // The exam is attached as the tag, so whatever handles this button can recover which
        // question it belongs to.
        nextButton.setTag(exam);
    }

    private int count_down_number = 4;
    private Timer countDownTimer;

    /**
     * Shows a non-cancelable countdown dialog and starts a 1-second timer whose ticks are handled
     * as message 1 by the handler.
     */
    public void showCountDownDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.TransparentDialog);
        LayoutInflater inflater = LayoutInflater.from(context);
        @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.count_down_layout, null, false);
        count_down_text = (TextView) layout.findViewById(R.id.count_down_text);
        builder.setView(layout);
        countDownDialog = builder.create();
        countDownDialog.setCancelable(false);
        countDownDialog.setCanceledOnTouchOutside(false);

        countDownDialog.show();
        //设置宽高
        WindowManager m = ((Activity) context).getWindowManager();
        Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
        android.view.WindowManager.LayoutParams p = countDownDialog.getWindow().getAttributes();  //获取对话框当前的参数值
        // Divides before multiplying, so a 1080-pixel-wide screen gives 1080/7 = 154, and 154*6 =
        // 924 pixels.
        p.width = (int)(d.getWidth()/7)*6;    //宽度设置为屏幕的6/7

        countDownDialog.getWindow().setLayout(p.width, WindowManager.LayoutParams.WRAP_CONTENT);

        // A timer is only created when none exists, so a second call during a running countdown
        // reuses the existing ticks.
        if (countDownTimer == null) {
            countDownTimer = new Timer();
            TimerTask countDownTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // 需要做的事:发送消息
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            };
            // The first tick fires immediately, so the text changes to 3 as soon as the dialog
            // appears.
            countDownTimer.schedule(countDownTimerTask, 0, 1000);
        }
    }


    /**
     * Created during field initialization, so this handler runs on the Looper of the thread that
     * constructs this object. The timer threads post to it, so view updates happen on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Starting from 4, the ticks show 3, 2 and 1. The fourth tick, about three
                    // seconds in, reaches 0 and begins the attempt.
                    count_down_number--;
                    if (count_down_number > 0) {
                        count_down_text.setText(count_down_number + "");
                    } else {
                        // Resetting to 4 and nulling the timer lets the next attempt's countdown
                        // run from the beginning.
                        count_down_number = 4;

                        if(countDownTimer != null) {
                            countDownTimer.cancel();
                            countDownTimer.purge();
                            countDownTimer = null;
                        }
                        countDownDialog.dismiss();
                        // Starting the stem sound leads to onSoundPlayCallback, which sets
                        // soundPlayTime and flips the start button into its stop branch.
                        testStemView.playSoundOnClicked(null);
                        test_button.setBackground(context.getResources().getDrawable(R.drawable.red_shape));
                        test_button.setText("停止答题");
                    }
                    break;
                case 4:
                    // Message 4 comes from the replay timer, once per tap offset.
                    playTick();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Releases any existing player before creating a new one, so only one stream player is held at
     * a time. Delegating to this object routes the radio callbacks to the methods below.
     */
    private void initPlayer(String string) {

        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        player = new MP3RadioStreamPlayer();

        player.setUrlString(string);
        player.setDelegate(this);
        player.getDuration();
    }

    /**
     * Stops and releases the player and drops the reference, so a later initPlayer starts from
     * nothing.
     */
    public void stopPlayer() {
        if(player != null){
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * Toggles replay. When play is allowed, it builds the tap schedule and starts the player;
     * otherwise it stops the player, which is expected to reach onRadioPlayerStopped and set
     * isCanPlay back to true.
     */
    public void playAnswerSoundOnClicked(View view) {
        if (isCanPlay) {
            isCanPlay = false;
            createPlayAnswer();
            play();
        } else {
            if (player != null) {
                player.stop();
            }
        }
    }


    /**
     * soundPlayTime is set before the null check, so it becomes non-zero even when there is no
     * player to start.
     */
    private void play() {
        try {
            soundPlayTime=System.currentTimeMillis();
            if (player != null) {
                player.play();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts the stored answer into tap offsets relative to the start time and hands them to
     * startAnswerTimer. Nothing happens when no record exists.
     */
    private void createPlayAnswer() {
        Context context = this.context;
        long examId = MyApplication.getInstance().getMyExam().getPaperId();
        ArrayList answers = Tools.selectWithExamIdAndTestId(context, examId+"", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), MyApplication.getInstance().getMyExam().getId()+"");
        if (answers.size()>0) {
            String answer = ((StatusModel)answers.get(0)).getAnswers();
            System.out.println("StatusModel answer is " + answer);
            String[] s = answer.split(",");
            // This local shadows the field, so building the replay never changes the live
            // attempt's start time.
            long soundPlayTime=0;
            if (s.length>1) {
                soundPlayTime = Long.parseLong(s[0]);
            }
            // A start of 0 means no audio was played, so the first tap serves as the start.
            if (soundPlayTime==0 && s.length>1) {
                soundPlayTime = Long.parseLong(s[1]);
            }
            String a = "";

            // Keeps only values at or after the start and drops zero offsets. For "1000,1500,2300"
            // this gives "500,1300,". For "0,5000,5400" the start becomes 5000 and the result is
            // "400,".
            for (int i = 0; i < s.length; i++) {
                long d = Long.parseLong(s[i]);
                if (d>=soundPlayTime) {
                    d-=soundPlayTime;
                    if (d!=0) {
                        a += d + ",";
                    }
                }
            }
            // String.split drops the trailing empty piece, so "500,1300," yields two entries.
            String[] s1 = a.split(",");

            if (s1.length>0) {
                int[] si = new int[s1.length];
                for (int i = 0; i < s1.length; i++) {
                    si[i]=Integer.parseInt(s1[i]);
                }
                System.out.println("s1 is "+s1.length+" si [1] is" + si[0]);
                startAnswerTimer(si);
            }
        }
    }

    private Timer answerTimer;
    private int count=0;
    private int stringCount=0;

    /**
     * Replays taps on a 1 ms tick. Message 4 fires once the tick count plus 800 reaches an offset,
     * so each tap is signalled 800 ticks before its offset. For example, offset 1300 fires on tick
     * 500. Offsets are matched in order, so each must be reached before the next one is checked.
     */
    private void startAnswerTimer(int[] si) {
        System.out.println("开始了timer");
        answerTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // At most one offset fires per tick, so offsets that fall close together are
                // signalled on consecutive ticks.
                if (stringCount<si.length) {
                    if (si[stringCount]<=count+800) {
                        // 需要做的事:发送消息
                        Message message = new Message();
                        message.what = 4;
                        handler.sendMessage(message);
                        stringCount++;
                    }
                } else {
                    // Once every offset has fired, the next tick cancels the timer from its own
                    // thread and resets the counters.
                    stopAnswerTimer();
                }
                count++;
            }
        };
        answerTimer.schedule(timerTask, 0, 1);
    }

    /**
     * Resetting count and stringCount means the next replay starts again from tick 0 and the first
     * offset. It is called from the timer thread and from the stop callbacks.
     */
    private void stopAnswerTimer(){
        if (answerTimer!=null) {
            answerTimer.cancel();
            answerTimer = null;
        }
        count=0;
        stringCount=0;
    }

    private void playTick() {
        System.out.println("播放 敲鼓声音");
    }

    private int nowPlayTime;

    /**
     * Returns the live list itself, so callers see taps added after the call.
     */
    public ArrayList getDrumList() {
        return drumList;
    }

    /**
     * Returns 0 while no attempt is running.
     */
    public long getSoundPlayTime() {
        return soundPlayTime;
    }

    private TextView soundPlayTimeTextView;

    /**
     * Updates the existing record when one exists and inserts one otherwise, storing the answer
     * string together with the current answerCount. It then re-reads the record to refresh the
     * counter text.
     */
    public void saveAnswers(final Context context, final long examId, final Exam exam, String answers) {
        rhythm_answer_status_text.setText("已答题");

        ArrayList answerArray =  Tools.selectWithExamIdAndTestId(context, examId+"", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), MyApplication.getInstance().getMyExam().getId() + "");
        System.out.println("answers size is "+answerArray.size());
        if (answerArray.size()>0) {
            System.out.println("更新了");
            Tools.updateAnswerWithExamIdAndTestIdAndAnswerCount(context, examId + "", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), MyApplication.getInstance().getMyExam().getId() + "", answers, answerCount+"");
        } else {
            System.out.println("新增了");
            Tools.insertAnswer(context, examId+"", exam.getGroupId(), exam.getbId(), MyApplication.getInstance().getMyExam().getId()+"", exam.getQuestionId(), exam.getQuestionListModel().getQuestionVer(), exam.getQuestionListModel().getQuestionDto().getTypeCode(), answerCount+"", answers);
        }

        ArrayList answerArray1 = Tools.selectWithExamIdAndTestId(context, examId+"", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), userSignId);

        if (answerArray1.size()>0) {
            System.out.println("------------((StatusModel) answers.get(0)) is " + ((StatusModel) answerArray1.get(0)));
            // Shows the exam's total minus the stored count. For example, a total of 3 with a
            // stored count of 2 shows "1/3". A negative stored count hides the counter instead.
            if ((Integer.parseInt(((StatusModel)answerArray1.get(0)).getAnswerCount()))>=0) {
                String text = "剩余答题次数 " + (exam.getAnswerCount() - (Integer.parseInt(((StatusModel)answerArray1.get(0)).getAnswerCount()))) + "/" + exam.getAnswerCount();
                SpannableString word = new SpannableString(text);
                rhythm_answer_number_text.setText(word);
            } else {
                rhythm_answer_number_text.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks the question as answered and refreshes the counter from the stored record. Unlike
     * saveAnswers, it skips the refresh when the stored count is null.
     */
    public void setAnswer(String answer) {
        System.out.println("-----answer is " + answer);
        rhythm_answer_status_text.setText("已答题");

        ArrayList answers = Tools.selectWithExamIdAndTestId(context, examId + "", exam.getGroupId(), exam.getbId(), exam.getQuestionId(), userSignId);
        if (answers.size()>0 && ((StatusModel) answers.get(0)).getAnswerCount()!=null) {

            if (Integer.parseInt(((StatusModel) answers.get(0)).getAnswerCount())>=0) {
                String text = "剩余答题次数 " + (exam.getAnswerCount() - Integer.parseInt(((StatusModel)answers.get(0)).getAnswerCount())) + "/" + exam.getAnswerCount();
                SpannableString word = new SpannableString(text);
                rhythm_answer_number_text.setText(word);
            } else {
                rhythm_answer_number_text.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPlaySoundOnClickedCallback(View view) {

    }

    @Override
    public void onSoundPlayCallback() {
        // This is where an attempt's start time is recorded, which unlocks the drum button for
        // questions with audio.
        soundPlayTime=System.currentTimeMillis();
        isCanPlay = false;
    }

    @Override
    public void onSoundStopCallback() {
        // Clears soundPlayTime and resets the button, so the next click on it starts a new attempt
        // instead of stopping one.
        stopAnswerTimer();
        isCanPlay = true;
        test_button.setBackground(context.getResources().getDrawable(R.drawable.orange_shape));
        test_button.setText("开始答题");
        soundPlayTime=0;
    }


    @Override
    public void onRadioPlayerPlaybackStarted(MP3RadioStreamPlayer player) {
        isCanPlay = false;
    }

    @Override
    public void onRadioPlayerStopped(MP3RadioStreamPlayer player) {
        // The end of stream playback stops the replay timer and re-enables
        // playAnswerSoundOnClicked.
        stopAnswerTimer();
        isCanPlay = true;
        soundPlayTime=0;
    }

    @Override
    public void onRadioPlayerError(MP3RadioStreamPlayer player) {
        // A playback error only re-enables replay. The replay timer and soundPlayTime are left as
        // they were.
        isCanPlay = true;
    }

    @Override
    public void onRadioPlayerBuffering(MP3RadioStreamPlayer player) {

    }
}
