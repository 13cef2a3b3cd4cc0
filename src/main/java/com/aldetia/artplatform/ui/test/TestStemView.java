/*
 * Builds the stem panel for one exam question and manages its media. initView inflates the layout
 * and parses the question JSON into StringQuestionModel. It then shows the stem text with an
 * expand toggle, an optional image that opens a zoom dialog, optional audio through
 * MP3RadioStreamPlayer, optional video through ExoPlayer and an optional read-aloud panel. Audio
 * and video each keep a play limit (soundPlayTime, videoPlayTime, where negative means unlimited)
 * and a used count (nowSoundPlayTime, nowVideoPlayTime). Each counted play writes the remaining
 * count through Tools, and reopening the question reloads it as the new limit. Widget updates from
 * the timer thread and from the callbacks are funneled through one Handler by message code;
 * stopPlayer releases all players.
 */
package com.aldetia.artplatform.ui.test;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.Exam;
import com.aldetia.artplatform.ui.model.StatusModel;
import com.aldetia.artplatform.ui.model.StringQuestionModel;
import com.aldetia.artplatform.ui.utils.MyActivityManager;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.audio.audio.MP3RadioStreamDelegate;
import com.aldetia.artplatform.ui.utils.audio.audio.MP3RadioStreamPlayer;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.Gson;
import com.wuzy.photoviewex.PhotoView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 题干view
 */
public class TestStemView extends View implements MP3RadioStreamDelegate,AutoReadCallback{
    private Context context;
    private Exam exam;
    /**
     * Gate for audio playback: cleared when a play starts and set again on stop, error or
     * IOException, so a click while audio is playing is ignored.
     */
    public boolean isAudioCanPlay=true;
    private TimerTask soundPlayProgressTask;
    private Timer soundPlayProgressTimer;
    private ProgressBar sound_play_progress;
    private TextView soundTimeTextView;
    private TextView soundPlayTimeTextView;
    private PlayerView videoView;
    private String audioUrl;
    private TextView select_video_play_time_text;
    private MP3RadioStreamPlayer player;
    private AnimationDrawable animationDrawable;
    /**
     * Measured height of the stem text in pixels, written once by the layout listener in initView
     * and used by the expand and collapse messages.
     */
    private int textContentHeight;
    private TextView content;
    private TextView select_sound_content_open_text;
    private boolean isTextViewOpen;
    /**
     * Allowed audio plays: -1 when the question gives no limit, otherwise the limit or the stored
     * remaining count; compared against nowSoundPlayTime.
     */
    public int soundPlayTime;
    public int nowSoundPlayTime=0;
    public int nowVideoPlayTime=0;
    public int videoPlayTime;
    private boolean isVideoCanPlay;
    private SoundPlayCallback callBack;
    private AutoReadText autoReadText;
    /**
     * Set by onAutoReadPlayCallback and cleared by onAutoReadStopCallback; audio and video
     * playback check it to stop the read-aloud before they start.
     */
    private boolean isNeedAutoRead=false;
    private boolean isAutoReadPlayed=false;
    private SimpleExoPlayer videoPlayer;
    /**
     * Without a SoundPlayCallback, onSoundPlay, onSoundStop and onPlaySoundOnClicked do nothing.
     */
    public TestStemView(Context context, Exam exam) {
        super(context);
        this.context = context;
        this.exam = exam;
    }
    public TestStemView(Context context, Exam exam,SoundPlayCallback callBack) {
        super(context);
        this.context = context;
        this.exam = exam;
        this.callBack = callBack;
    }
    /**
     * Forwards audio start to the host callback; called from play() after the player has started
     * and the progress timer is running.
     */
    public void onSoundPlay() {
        if(callBack!=null){
            callBack.onSoundPlayCallback();
        }
    }
    public void onSoundStop() {
        if(callBack!=null){
            callBack.onSoundStopCallback();
        }
    }
    public void onPlaySoundOnClicked(View v) {
        if(callBack!=null){
            callBack.onPlaySoundOnClickedCallback(v);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        System.out.println("--------onWindowVisibilityChanged");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        System.out.println("--------onDetachedFromWindow");
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this view, so timer
     * ticks and player callbacks post here to touch widgets on that thread. Codes 1 to 4 update
     * the play-count labels, 5 to 7 the stem text height, 8 and 9 the audio progress.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                // Shows remaining audio plays as limit minus used, for example limit 3 with 1 used
                // gives 剩余次数：2.
                case 1:
                    System.out.println("-----------------------soundPlayTime2 is " + soundPlayTime + " nowSoundPlayTime is " + nowSoundPlayTime);
                    soundPlayTimeTextView.setText("剩余次数：" + (soundPlayTime - nowSoundPlayTime));
                    break;
                case 2:
                    soundPlayTimeTextView.setText("不限播放次数");
                    break;
                case 3:
                    select_video_play_time_text.setText("剩余次数：" + (videoPlayTime - nowVideoPlayTime));
                    break;
                case 4:
                    select_video_play_time_text.setText("不限播放次数");
                    break;
                // Sent once after the stem text has grown. The expand toggle appears only when the
                // measured height is over 400 pixels, and the text is then pinned to that height.
                case 5:
                    if(textContentHeight>400) {
                        System.out.println("--------------大于300");
                        select_sound_content_open_text.setVisibility(VISIBLE);
                        select_sound_content_open_text.setText("展开");
                        RelativeLayout.LayoutParams layoutParams1=(RelativeLayout.LayoutParams) content.getLayoutParams();
                        layoutParams1.height=textContentHeight;
                        content.setLayoutParams(layoutParams1);
                    }else {
                        select_sound_content_open_text.setVisibility(GONE);
                    }
                    break;
                case 6:
                    select_sound_content_open_text.setVisibility(VISIBLE);
                    select_sound_content_open_text.setText("展开");
                    RelativeLayout.LayoutParams layoutParams1=(RelativeLayout.LayoutParams) content.getLayoutParams();
                    layoutParams1.height=textContentHeight;
                    content.setLayoutParams(layoutParams1);
                    break;
                // Sets the text height to the measured height minus 200 and relabels the toggle
                // 收起.
                case 7:
                    select_sound_content_open_text.setVisibility(VISIBLE);
                    select_sound_content_open_text.setText("收起");
                    RelativeLayout.LayoutParams layoutParams2=(RelativeLayout.LayoutParams) content.getLayoutParams();
                    layoutParams2.height=textContentHeight-200;
                    content.setLayoutParams(layoutParams2);
                    break;
                // arg1 is the tick count from startPlayProgressTimer, one per second, so after
                // three ticks the bar is at 3 and the label reads 3's.
                case 8:
                    sound_play_progress.setProgress(msg.arg1);
                    soundTimeTextView.setText(msg.arg1+"\'s");
                    break;
                // Resets after a stop: the label shows the player's duration divided by 1,000,000
                // (45,000,000 gives 45's), and the bar returns to 0.
                case 9:
                    if(player!=null){
                        soundTimeTextView.setText((player.getDuration()/1000000)+"\'s");
                        sound_play_progress.setProgress(0);
                    }
                    break;
            }
        }
    };

    /**
     * Must be called before any play, stop or count method, because it creates the players and
     * looks up the widgets they use. Each media section is shown only when its URL in the
     * question's detail map is non-blank; otherwise its layout is set to GONE.
     */
    public View initView(){
        LayoutInflater layoutInflater=LayoutInflater.from(context);
        View view=layoutInflater.inflate(R.layout.view_test_sound_select_title,null);
        System.out.println("----exam.getQuestionListModel().getQuestionDto().getQuestion() is "+exam.getQuestionListModel().getQuestionDto().getQuestion());
        //判断题干内容是否为空
        content = view.findViewById(R.id.select_sound_content);
        select_sound_content_open_text = view.findViewById(R.id.select_sound_content_open_text);
        isTextViewOpen = false;
        //将题干的json字符串转换成StringQuestionModel对象
        Gson gson = new Gson();
        StringQuestionModel stringQuestionModel = gson.fromJson(exam.getQuestionListModel().getQuestionDto().getQuestion(), StringQuestionModel.class);
        // A null or blank stem message hides both the text and its expand toggle.
        if (stringQuestionModel.getMsg() == null || stringQuestionModel.getMsg().trim().equalsIgnoreCase("") || stringQuestionModel.getMsg().trim().isEmpty()) {
            content.setVisibility(GONE);
            select_sound_content_open_text.setVisibility(GONE);
        } else {

            content.setVisibility(VISIBLE);
            select_sound_content_open_text.setVisibility(GONE);
            //按TextView的宽度排版题干文字和图片
            content.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            //移除监听，避免重复执行
                            content.getViewTreeObserver().removeOnPreDrawListener(this);
                            Tools.textViewStrAndImageAdapter(exam, content, content.getWidth(), context);
                            return true;
                        }

                    });
            // One-element arrays act as mutable holders for the anonymous listener. The first
            // layout stores the starting height, and later layouts store the current height.
            final int[] first = {0};
            final int[] second = {0};
            final int[] count = {0};
            content.addOnLayoutChangeListener(new OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int olleft, int oltop,
                                           int oright, int olbottom) {
                    if (count[0] == 0) {
                        first[0] = content.getHeight();
                        count[0]++;
                    } else {
                        second[0] = content.getHeight();
                    }
                    // Acts only once both heights are non-zero; until then the listener stays
                    // attached. If the text grew (for example 120 then 520), 520 becomes
                    // textContentHeight and message 5 is posted. In either case the listener is
                    // then removed.
                    if (second[0] != 0 && first[0] != 0) {
                        if (second[0] > first[0]) {
                            textContentHeight = content.getHeight();
                            System.out.println("--------------------content.getHeight() is " + content.getHeight());
                            Message message=new Message();
                            message.what=5;
                            handler.sendMessage(message);
                        }
                        content.removeOnLayoutChangeListener(this);
                    }
                }
            });
            // Toggles isTextViewOpen: when open, message 6 pins the text to textContentHeight;
            // when closed, message 7 applies the reduced height.
            select_sound_content_open_text.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isTextViewOpen) {
                        isTextViewOpen = false;
                        Message message=new Message();
                        message.what=6;
                        handler.sendMessage(message);
                    } else {
                        Message message=new Message();
                        message.what=7;
                        handler.sendMessage(message);
                        isTextViewOpen = true;
                    }
                }
            });
        }
        //判断题是否有图片
        Map detailMap=exam.getQuestionListModel().getQuestionDto().getDetailInfo();
        String questionImgUrl=null;
        String imgUrl=null;
        String answerImgUrl=null;
        // With type code 170 the three image URLs stay null, so the image view is hidden even when
        // the detail map has them.
        if(detailMap!=null&&!exam.getQuestionListModel().getQuestionDto().getTypeCode().equalsIgnoreCase("170")) {
            questionImgUrl = (String) detailMap.get("questionImgUrl");
            imgUrl = (String) detailMap.get("imgUrl");
            answerImgUrl = (String) detailMap.get("answerImgUrl");
        }
        System.out.println("----------detailMap------- is "+detailMap);
        // The image view is hidden only when all three image URLs are null or empty.
        if((questionImgUrl == null || questionImgUrl.isEmpty() || questionImgUrl.equalsIgnoreCase("")) &&(imgUrl == null || imgUrl.isEmpty() || imgUrl.equalsIgnoreCase(""))&&(answerImgUrl == null || answerImgUrl.isEmpty() || answerImgUrl.equalsIgnoreCase(""))){
            //没有图片
            ImageView imageView=view.findViewById(R.id.select_sound_image);
            imageView.setVisibility(GONE);
        }else{
            //有图片,问题图片
            ImageView imageView=view.findViewById(R.id.select_sound_image);
            String finalImgUrl;
            // The image is chosen in the order questionImgUrl, imgUrl, answerImgUrl, and a null or
            // empty URL counts as missing in this choice.
            if(questionImgUrl==null||questionImgUrl.isEmpty()){
                if(imgUrl==null||imgUrl.isEmpty()){
                    finalImgUrl = Tools.getLocalFilepath(context, answerImgUrl, MyApplication.getInstance().getMyExam().getDir());
                }else{
                    finalImgUrl = Tools.getLocalFilepath(context, imgUrl, MyApplication.getInstance().getMyExam().getDir());
                }
            }else{
                finalImgUrl = Tools.getLocalFilepath(context, questionImgUrl, MyApplication.getInstance().getMyExam().getDir());
            }
            // The chosen URL is passed through Tools.getLocalFilepath with the current exam's
            // directory before Glide loads it.
            Glide.with(context).load(finalImgUrl).into(imageView);
            String finalImgUrl1 = finalImgUrl;
            // Each tap builds a new transparent dialog showing the same image in a zoomable
            // PhotoView; tapping the cancel text or the background layout dismisses it.
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder=new AlertDialog.Builder(context,R.style.TransparentDialog);
                    LayoutInflater layoutInflater=LayoutInflater.from(context);
                    View view1=layoutInflater.inflate(R.layout.image_zoom_dialog,null,false);
                    TextView cancel=view1.findViewById(R.id.zoom_dialog_cancel);
                    RelativeLayout layout=view1.findViewById(R.id.zoom_dialog_layout);
                    PhotoView photoView=view1.findViewById(R.id.zoom_dialog_image);
                    // Allows zoom up to 100 times and installs a double-tap listener whose three
                    // methods all return false.
                    photoView.setMaximumScale(100);
                    photoView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                        @Override
                        public boolean onSingleTapConfirmed(MotionEvent e) {
                            return false;
                        }

                        @Override
                        public boolean onDoubleTap(MotionEvent e) {
                            return false;
                        }

                        @Override
                        public boolean onDoubleTapEvent(MotionEvent e) {
                            return false;
                        }
                    });
                    System.out.println("---------finalImgUrl is " + finalImgUrl1);
                    // Loads the image at its original size in RGB_565 format with full disk
                    // caching, so large pictures keep full detail in the zoom view.
                    Glide.with(context).load(finalImgUrl1).skipMemoryCache(false).diskCacheStrategy(DiskCacheStrategy.ALL).format(DecodeFormat.PREFER_RGB_565).override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).into(photoView);
                    builder.setView(view1);
                    AlertDialog dialog=builder.create();
                    cancel.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    layout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    // The window is sized after show() to the current activity's display width and
                    // height, so the dialog covers the screen.
                    dialog.getWindow().setLayout(MyActivityManager.getInstance().getCurrentActivity().getWindowManager().getDefaultDisplay().getWidth(),MyActivityManager.getInstance().getCurrentActivity().getWindowManager().getDefaultDisplay().getHeight());
                }
            });
        }

        //判断题是否有音频

        if( (String)exam.getQuestionListModel().getQuestionDto().getDetailInfo().get("audioUrl")==null||((String)exam.getQuestionListModel().getQuestionDto().getDetailInfo().get("audioUrl")).isEmpty()||((String)exam.getQuestionListModel().getQuestionDto().getDetailInfo().get("audioUrl")).equalsIgnoreCase("")) {
            //暂时没有问题音频
            LinearLayout linearLayout=view.findViewById(R.id.sound_layout);
            linearLayout.setVisibility(GONE);
        }else{
            //有问题音频
            audioUrl=Tools.getLocalFilepath(context,(String) detailMap.get("audioUrl"), MyApplication.getInstance().getMyExam().getDir());
            //播放次数
            if(exam.getQuestionListModel().getAudioPlayTime()==null){
                soundPlayTime=-1;
            }else{
                soundPlayTime=exam.getQuestionListModel().getAudioPlayTime();
            }
            System.out.println("-----------------------soundPlayTime is " + soundPlayTime);
            // Starts every build with no plays used and the gate open. Stored counts below then
            // replace the limit rather than the used count.
            nowSoundPlayTime=0;
            isAudioCanPlay = true;
            RelativeLayout relativeLayout=view.findViewById(R.id.select_sound_layout);
            relativeLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    playSoundOnClicked(view);
                }
            });
            // The progress bar must be looked up before initPlayer, which sets its maximum from
            // the track duration.
            sound_play_progress = view.findViewById(R.id.sound_play_progress);
            sound_play_progress.setProgress(0);
            ImageView image=view.findViewById(R.id.select_sound_speaker_image);
            //这里需要解释一下，因为我们的帧动画的资源文件放在background,所以，不要用ImageView.getDrawable()来获取,否则获取到的会是null.
            animationDrawable=(AnimationDrawable) image.getBackground();
            soundTimeTextView=view.findViewById(R.id.select_sound_time_text);
            initPlayer(audioUrl,soundTimeTextView);
            soundPlayTimeTextView=view.findViewById(R.id.select_sound_play_time_text);
            if(soundPlayTime<0){
                soundPlayTimeTextView.setText("不限播放次数");
            }else{
                soundPlayTimeTextView.setText("剩余次数："+soundPlayTime);
            }
            // When a saved status row holds a sound count, that value is the remaining plays
            // written by saveSoundPlayCount and becomes the new limit with the used count reset to
            // 0. For example, limit 3 with one play stored 2, so on return 剩余次数：2 is shown. A
            // non-numeric stored value makes Integer.parseInt throw NumberFormatException.
            ArrayList<StatusModel> answer= Tools.selectWithExamIdAndTestId(context,""+ MyApplication.getInstance().getMyExam().getPaperId(),exam.getGroupId(),exam.getbId(),exam.getQuestionId(),""+ MyApplication.getInstance().getMyExam().getId());
            if(answer.size()>0){
                if (answer.get(0).getSoundPlayCount() != null && !answer.get(0).getSoundPlayCount().trim().equalsIgnoreCase("") && !answer.get(0).getSoundPlayCount().trim().isEmpty()) {
                    String soundPlayCount=answer.get(0).getSoundPlayCount();
                    int count=Integer.parseInt(soundPlayCount);
                    System.out.println("-----------------------soundPlayTime1 is " + soundPlayTime);
                    soundPlayTime=count;
                    setSoundPlayCount("0");
                }else{
                    setSoundPlayCount("0");
                }
            }
        }
        //判断题是否有视频
        String videoUrl=(String)exam.getQuestionListModel().getQuestionDto().getDetailInfo().get("videoUrl");
        if(videoUrl==null||videoUrl.isEmpty()||videoUrl.equalsIgnoreCase("")) {
            //没有问题视频
            RelativeLayout relativeLayout=view.findViewById(R.id.record_video_layout);
            relativeLayout.setVisibility(GONE);
        }else{
            // The local path is rebuilt from the detail map, and the player is prepared but stays
            // paused until playVideoOnClick.
            videoUrl=Tools.getLocalFilepath(context,(String) detailMap.get("videoUrl"), MyApplication.getInstance().getMyExam().getDir());
            //有问题视频
            isVideoCanPlay = true;
            nowVideoPlayTime=0;
            // Same rule as audio: a null limit becomes -1 (unlimited), and a stored remaining
            // count below replaces the limit.
            if(exam.getQuestionListModel().getVideoPlayTime()==null){
                videoPlayTime=-1;
            }else{
                videoPlayTime=exam.getQuestionListModel().getVideoPlayTime();
            }
            select_video_play_time_text=view.findViewById(R.id.select_video_play_time_text);
            if(videoPlayTime<0){
                select_video_play_time_text.setText("不限播放次数");
            }else{
                select_video_play_time_text.setText("剩余次数："+videoPlayTime);
            }
            System.out.println("-----videoPlayTime is "+videoPlayTime);
            videoView=view.findViewById(R.id.videoView);
            videoPlayer= ExoPlayerFactory.newSimpleInstance(context);
            videoView.setPlayer(videoPlayer);
            videoView.setUseController(true);
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(
                    context, Util.getUserAgent(context, Tools.getAppName(context)));
            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(
                    dataSourceFactory).createMediaSource(Uri.parse(videoUrl));
            videoPlayer.prepare(mediaSource);
            videoPlayer.setPlayWhenReady(false);
            ArrayList<StatusModel> answer= Tools.selectWithExamIdAndTestId(context,""+ MyApplication.getInstance().getMyExam().getPaperId(),exam.getGroupId(),exam.getbId(),exam.getQuestionId(),""+ MyApplication.getInstance().getMyExam().getId());
            if(answer.size()>0){
                if (answer.get(0).getVideoPlayCount() != null && !answer.get(0).getVideoPlayCount().trim().equalsIgnoreCase("") && !answer.get(0).getVideoPlayCount().trim().isEmpty()) {
                    String videoPlayCount=answer.get(0).getVideoPlayCount();
                    int count=Integer.parseInt(videoPlayCount);
                    videoPlayTime=count;
                    setVideoPlayCount("0");
                }else{
                    setVideoPlayCount("0");
                }
            }
        }

        //判断是否需要显示朗读文本
        RelativeLayout relativeLayout=view.findViewById(R.id.read_text_layout);
        // readQuestion 0 hides the read-aloud panel. Any other value builds an AutoReadText with
        // this view as its callback, and only value 1 starts reading right away.
        if(!exam.getQuestionListModel().getReadQuestion().equalsIgnoreCase("0")) {
            relativeLayout.setVisibility(View.VISIBLE);
            String audioUrl = Tools.getLocalFilepath(context, exam.getQuestionListModel().getQuestionDto().getReadAudioUrl(), MyApplication.getInstance().getMyExam().getDir());
            autoReadText = new AutoReadText(context, this, audioUrl);
            relativeLayout.addView(autoReadText.initView());
            if(exam.getQuestionListModel().getReadQuestion().equalsIgnoreCase("1")) {
                autoReadText.autoRead();
            }
        }else{
            relativeLayout.setVisibility(View.GONE);
        }
        return view;
    }
    /**
     * Applies only when the question has an audio URL. It sets the used count from the string and
     * posts the unlimited label (2) or the remaining label (1); before initView has found the
     * label, only the count is set.
     */
    public void setSoundPlayCount(String soundPlayCount){
        if(!((String)exam.getQuestionListModel().getQuestionDto().getDetailInfo().get("audioUrl")==null||((String)exam.getQuestionListModel().getQuestionDto().getDetailInfo().get("audioUrl")).isEmpty()||((String)exam.getQuestionListModel().getQuestionDto().getDetailInfo().get("audioUrl")).equalsIgnoreCase(""))) {
            nowSoundPlayTime=Integer.parseInt(soundPlayCount);
            if (soundPlayTimeTextView != null) {
                if (soundPlayTime < 0) {
                    Message message = new Message();
                    message.what = 2;
                    handler.sendMessage(message);
                } else {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            }
        }
    }
    /**
     * Video counterpart of setSoundPlayCount: runs only when a video URL exists and posts message
     * 4 for unlimited or 3 for remaining.
     */
    public void setVideoPlayCount(String videoPlayCount){
        if(!((String)exam.getQuestionListModel().getQuestionDto().getDetailInfo().get("videoUrl")==null||((String)exam.getQuestionListModel().getQuestionDto().getDetailInfo().get("videoUrl")).isEmpty()||((String)exam.getQuestionListModel().getQuestionDto().getDetailInfo().get("videoUrl")).equalsIgnoreCase(""))) {
            nowVideoPlayTime=Integer.parseInt(videoPlayCount);
            if (select_video_play_time_text != null) {
                if (videoPlayTime < 0) {
                    Message message = new Message();
                    message.what = 4;
                    handler.sendMessage(message);
                } else {
                    Message message = new Message();
                    message.what =3;
                    handler.sendMessage(message);
                }
            }
        }
    }

    /**
     * A tap while the video is playing only rewinds to 0 and uses no play. A tap after the end
     * rewinds before playing. For a limited video each start increments nowVideoPlayTime and saves
     * the remaining count, and once the count reaches the limit only a toast is shown.
     */
    public void playVideoOnClick(){
        if(videoPlayer!=null) {
            if (videoPlayer.isPlaying()) {
                videoPlayer.seekTo(0);
            } else {
                if (videoPlayer.getPlaybackState() == Player.STATE_ENDED) {
                    videoPlayer.seekTo(0);
                }
                if (videoPlayTime < 0) {//不限播放次数
                    if (isAutoReadPlayed) {//如果题干自动朗读的音频没有停止，则停止
                        autoReadText.stopAutoRead();
                    }
                    videoPlayer.setPlayWhenReady(true);
                } else {
                    if (nowVideoPlayTime < videoPlayTime) {
                        if (isAutoReadPlayed) {//如果题干自动朗读的音频没有停止，则停止
                            autoReadText.stopAutoRead();
                        }
                        videoPlayer.setPlayWhenReady(true);
                        nowVideoPlayTime++;
                        saveVideoPlayCount(context, MyApplication.getInstance().getMyExam().getPaperId(), exam);
                    } else {
                        Tools.showToast(context, "已达到规定播放次数");
                    }
                }
            }
        }
    }

    /**
     * Pauses and rewinds without touching the play count, so a later start counts again.
     */
    public void stopVideoOnClicked(){
        if(videoPlayer!=null) {
            videoPlayer.setPlayWhenReady(false);
            videoPlayer.seekTo(0);
        }
    }

    /**
     * Stops the audio and resets the bar; the gate, animation and timer are reset in
     * onRadioPlayerStopped.
     */
    public void stopSoundOnClicked(){
        if (player != null) {
            player.stop();
        }
        if(sound_play_progress!=null){
            sound_play_progress.setProgress(0);
        }
    }

    /**
     * The host callback is told about every click, even ones that are refused. For a limited audio
     * the used count rises before play() and is saved after it, so a play that fails with
     * IOException is saved with the count already restored. For example, with limit 3 a failed
     * first play saves 3.
     */
    public void playSoundOnClicked(View view) {
        onPlaySoundOnClicked(view);
        if (soundPlayTime < 0) {
            if (isAudioCanPlay) {
                isAudioCanPlay = false;
                play();
            }
        } else {
            if (isAudioCanPlay) {
                if (nowSoundPlayTime < soundPlayTime) {
                    nowSoundPlayTime++;
                    isAudioCanPlay = false;
                    play();
                    saveSoundPlayCount(context, MyApplication.getInstance().getMyExam().getPaperId(), exam);
                } else {
                    Tools.showToast(context, "已达到规定播放次数");
                }
            }
        }
    }
    /**
     * Replaces any existing player with a new one bound to this view as delegate, then reads its
     * duration at once to set the bar maximum and the total-time label in whole units of
     * 1,000,000.
     */
    private void initPlayer(String urlString,TextView totalTime){
        if(player!=null){
            player.stop();
            player.release();
            player=null;
        }
        player=new MP3RadioStreamPlayer();
        player.setUrlString(urlString);
        player.setDelegate(this);
        long duration=player.getDuration();
        sound_play_progress.setMax((int)duration/1000000);
        if(totalTime!=null){
            totalTime.setText(""+(duration/1000000)+"\'s");
        }
    }
    /**
     * Releases the audio player, the progress timer, the read-aloud and the video player.
     * Afterwards play() rebuilds the audio player, but playVideoOnClick does nothing because
     * videoPlayer is null.
     */
    public void stopPlayer(){
        if(player!=null){
            player.stop();
            player.release();
            player=null;
        }
        if(soundPlayProgressTimer!=null) {
            soundPlayProgressTimer.cancel();
            if (soundPlayProgressTimer != null) {
                soundPlayProgressTimer.purge();
            }
            soundPlayProgressTimer = null;
        }
        if(soundPlayProgressTask!=null){
            soundPlayProgressTask=null;
        }
        if(autoReadText!=null){
            autoReadText.stopAutoRead();
        }
        if(videoPlayer!=null){
            videoPlayer.setPlayWhenReady(false);
            videoPlayer.seekTo(0);
            videoPlayer.release();
            videoPlayer=null;
        }
    }
    /**
     * If the audio player was released, it is rebuilt from audioUrl before playing. An IOException
     * takes back the counted play and reopens the play gate.
     */
    private void play(){
        try {
            if(player!=null) {

                    player.play();
                    animationDrawable.start();
                    //播放是进度条
                    startPlayProgressTimer(player);
                    onSoundPlay();

            }else{
                initPlayer(audioUrl,soundTimeTextView);
                player.play();
                animationDrawable.start();
                //播放是进度条
                startPlayProgressTimer(player);
                onSoundPlay();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The play is given back only for a positive limit that has a used count to undo.
            if (soundPlayTime > 0 && nowSoundPlayTime > 0) {
                nowSoundPlayTime--;
            }
            isAudioCanPlay = true;
        }
    }
    /**
     * Starts a Timer that fires at once and then every 1000 ms, posting message 8 with a count
     * that starts at 1. The bar therefore advances one step per second until the stop or error
     * callback cancels the timer.
     */
    private void startPlayProgressTimer(final MP3RadioStreamPlayer player) {
        final int[] count = {0};
        soundPlayProgressTask = new TimerTask() {
            @Override
            public void run() {
                count[0] = count[0] + 1;
                Message message = new Message();
                message.what = 8;
                message.obj = player;
                message.arg1 = count[0];
                handler.sendMessage(message);
            }
        };
        soundPlayProgressTimer = new Timer();
        soundPlayProgressTimer.schedule(soundPlayProgressTask, 0, 1000);
    }
    @Override
    public void onRadioPlayerPlaybackStarted(MP3RadioStreamPlayer player) {
        // Stops the read-aloud so it does not overlap the question audio, and keeps the gate
        // closed while playing.
        if(isAutoReadPlayed){//如果题干自动朗读的音频没有停止，则停止
            autoReadText.stopAutoRead();
        }
        isAudioCanPlay = false;
    }

    @Override
    public void onRadioPlayerStopped(MP3RadioStreamPlayer player) {
        // Reopens the gate, shows the first animation frame and cancels the progress timer. It
        // then posts 9 to reset the bar and label, followed by the play-count label, before
        // notifying the host.
        isAudioCanPlay = true;
        animationDrawable.selectDrawable(0);
        animationDrawable.stop();
        if (soundPlayProgressTimer != null) {
            soundPlayProgressTimer.cancel();
            if (soundPlayProgressTimer != null) {
                soundPlayProgressTimer.purge();
            }
            soundPlayProgressTimer = null;
        }
        if (soundPlayProgressTask != null) {
            soundPlayProgressTask = null;
        }
        //停止当前播放
        if(player!=null){
            player.stop();
        }
        //重置进度条
        Message message=new Message();
        message.what=9;
        handler.sendMessage(message);
        if (soundPlayTimeTextView != null) {
            if (soundPlayTime < 0) {
                Message message2 = new Message();
                message2.what = 2;
                handler.sendMessage(message2);
            } else {
                Message message3 = new Message();
                message3.what = 1;
                handler.sendMessage(message3);
            }
        }
        onSoundStop();
    }

    @Override
    public void onRadioPlayerBuffering(MP3RadioStreamPlayer player) {
    }

    /**
     * Reopens the play gate so the user can try again and stops the progress timer. The animation
     * is left as it is.
     */
    @Override
    public void onRadioPlayerError(MP3RadioStreamPlayer player) {
        isAudioCanPlay = true;
        if (soundPlayProgressTimer != null) {
            soundPlayProgressTimer.cancel();
            soundPlayProgressTimer.purge();
            soundPlayProgressTimer = null;
        }
        soundPlayProgressTask = null;
    }

    /**
     * Saves remaining plays as limit minus used, with a negative result saved as 0. It updates the
     * status row when one exists for this paper, group, question and exam, and inserts one
     * otherwise. For example, limit 3 with 2 used saves 2 minus 1, which is 1.
     */
    public void saveSoundPlayCount(Context context, long paperId, Exam mExam){
        ArrayList<StatusModel> answerArray= Tools.selectWithExamIdAndTestId(context,""+paperId,mExam.getGroupId(),mExam.getbId(),mExam.getQuestionId(),""+ MyApplication.getInstance().getMyExam().getId());
        System.out.println("answers size is "+answerArray.size());
        if(answerArray.size()>0){
            //更新
            System.out.println("更新了");
            int soundPlayCount=soundPlayTime-nowSoundPlayTime;
            String time="0";
            if(soundPlayCount>=0){
                time=""+soundPlayCount;
            }
            Tools.updateSoundPlayCountWithExamIdAndTestId(context,""+paperId,mExam.getGroupId(),mExam.getbId(),mExam.getQuestionId(),""+ MyApplication.getInstance().getMyExam().getId(),time);
        }else{
            System.out.println("新增了");
            //新增
            int soundPlayCount=soundPlayTime-nowSoundPlayTime;
            String time="0";
            if(soundPlayCount>=0){
                time=""+soundPlayCount;
            }
            Tools.insertSoundPlayCount(context,""+paperId,mExam.getGroupId(),mExam.getbId(),""+ MyApplication.getInstance().getMyExam().getId(),mExam.getQuestionId(),mExam.getQuestionListModel().getQuestionVer(),mExam.getQuestionListModel().getQuestionDto().getTypeCode(),time);
        }
    }
    /**
     * Same rule for video: remaining is videoPlayTime minus nowVideoPlayTime, floored at 0, saved
     * by update or insert depending on whether a status row exists.
     */
    public void saveVideoPlayCount(Context context, long paperId, Exam mExam){
        ArrayList<StatusModel> answerArray= Tools.selectWithExamIdAndTestId(context,""+paperId,mExam.getGroupId(),mExam.getbId(),mExam.getQuestionId(),""+ MyApplication.getInstance().getMyExam().getId());
        System.out.println("answers size is "+answerArray.size());
        if(answerArray.size()>0){
            //更新
            System.out.println("更新了");
            int videoPlayCount=videoPlayTime-nowVideoPlayTime;
            String time="0";
            if(videoPlayCount>=0){
                time=""+videoPlayCount;
            }
            Tools.updateVideoPlayCountWithExamIdAndTestId(context,""+paperId,mExam.getGroupId(),mExam.getbId(),mExam.getQuestionId(),""+ MyApplication.getInstance().getMyExam().getId(),time);
        }else{
            System.out.println("新增了");
            //新增
            int videoPlayCount=videoPlayTime-nowVideoPlayTime;
            String time="0";
            if(videoPlayCount>=0){
                time=""+videoPlayCount;
            }
            Tools.insertVideoPlayCount(context,""+paperId,mExam.getGroupId(),mExam.getbId(),""+ MyApplication.getInstance().getMyExam().getId(),mExam.getQuestionId(),mExam.getQuestionListModel().getQuestionVer(),mExam.getQuestionListModel().getQuestionDto().getTypeCode(),time);
        }
    }

    /**
     * Called by AutoReadText when reading starts, so audio and video playback know to stop it
     * first.
     */
    @Override
    public void onAutoReadPlayCallback() {
        isAutoReadPlayed=true;
        System.out.println("-------------------onAutoReadPlayCallback");
    }

    @Override
    public void onAutoReadStopCallback() {
        isAutoReadPlayed=false;
        System.out.println("-------------------onAutoReadStopCallback");
    }
}
