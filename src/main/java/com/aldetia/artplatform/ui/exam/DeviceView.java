/*
 * Runs a step-by-step device check inside an inflated dialog layout: a microphone test that
 * records an MP3 and plays it back, an optional battery screen, and a free-memory check against
 * the exam's requirement. A single integer, step, drives everything: the button click handlers
 * change it and then call startCheck or startCheckForYangMei, which redraw the whole panel for
 * that value and update the progress dots. Which of the two step tables is used depends on
 * app_type. Sound and memory results are posted to the server through stepAdd, and leaving the
 * last screen hands control back through DeviceDialogCallback.onFinishCallback. init must run
 * first, because every view field is assigned there.
 */
package com.aldetia.artplatform.ui.exam;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.result.BaseResult;
import com.aldetia.artplatform.ui.utils.BatteryStatusHelper;
import com.aldetia.artplatform.ui.utils.CustomGsonConverterFactory;
import com.aldetia.artplatform.ui.utils.EncryptUtils;
import com.aldetia.artplatform.ui.utils.PostRequest_Interface;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.aldetia.artplatform.ui.utils.audio.audio.MP3RadioStreamPlayer;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.ibbhub.mp3recorderlib.IAudioRecorder;
import com.ibbhub.mp3recorderlib.Mp3Recorder;
import com.ibbhub.mp3recorderlib.listener.AudioRecordListener;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class DeviceView {
    /**
     * Index of the screen currently shown. The numbers mean different screens in the two flows;
     * for example, 5 is "finished" in startCheck but the memory prompt in startCheckForYangMei.
     */
    private int step;
    private Context context;
    private View view;
    private ImageView device_image;
    private ImageView gifImageView;
    private TextView device_title_text;
    private TextView device_content_text;
    private TextView device_status_text;
    private RelativeLayout device_button_layout;
    private TextView device_one_button;
    private ImageView device_dot_1;
    private ImageView device_dot_2;
    private ImageView device_dot_3;
    private ImageView device_dot_4;
    private ImageView device_dot_5;
    private ImageView device_dot_6;
    /**
     * Receives onFinishCallback with the step value reached when the user leaves a final screen.
     */
    private DeviceDialogCallback callback;

    /**
     * The one-button and two-button bars are each inflated once in init and swapped in and out of
     * device_button_layout, so their listeners are attached only once.
     */
    private View oneButtonView;
    private View twoButtonView;
    private RelativeLayout device_checkbox_layout;
    private ImageView device_checkbox_image;
    private boolean isSelected = true;//是否选中勾
    /**
     * Recorder for the microphone test. It is non-null only between startRecord and stopRecord.
     */
    private IAudioRecorder mRecorder;
    /**
     * Plays back the latest recording on the step-3 screen. Every redraw clears it through
     * stopPlayer.
     */
    private MP3RadioStreamPlayer player;
    /**
     * Path of the latest recording. createFile writes it and startPlayer reads it, so playback
     * depends on a recording having been started first.
     */
    private String fileName;



    /**
     * Only stores the context and callback; no views exist until init is called.
     */
    public DeviceView(Context context, DeviceDialogCallback callback) {
        super();
        this.step = 0;
        this.context = context;
        this.callback = callback;

    }

    /**
     * Chooses the flow: a case-insensitive match with "yangmei" uses startCheckForYangMei and the
     * six-dot table, anything else uses startCheck.
     */
    private String app_type = "";

    /**
     * Inflates the dialog with no parent, binds all views, wires the buttons, draws step 0 and
     * returns the root view for the caller to host. Calling it again resets step and replaces
     * every view and listener.
     */
    public View init() {
        step = 0;
        view = LayoutInflater.from(context).inflate(R.layout.device_dialog, null);

        device_image = (ImageView) view.findViewById(R.id.device_image);
        gifImageView = (ImageView) view.findViewById(R.id.device_image_gif);
        device_dot_1 = (ImageView) view.findViewById(R.id.device_dot_1);
        device_dot_2 = (ImageView) view.findViewById(R.id.device_dot_2);
        device_dot_3 = (ImageView) view.findViewById(R.id.device_dot_3);
        device_dot_4 = (ImageView) view.findViewById(R.id.device_dot_4);
        device_dot_5 = (ImageView) view.findViewById(R.id.device_dot_5);
        device_dot_6 = (ImageView) view.findViewById(R.id.device_dot_6);
        // The sixth dot is hidden here; only startCheckForYangMei ever sets its image.
        device_dot_6.setVisibility(View.GONE);

        device_title_text = (TextView) view.findViewById(R.id.device_title_text);
        device_content_text = (TextView) view.findViewById(R.id.device_content_text);
        device_status_text = (TextView) view.findViewById(R.id.device_status_text);
        device_button_layout = (RelativeLayout) view.findViewById(R.id.device_button_layout);
        device_checkbox_layout = (RelativeLayout) view.findViewById(R.id.device_checkbox_layout);
        // The acknowledgement checkbox stays hidden until the yangmei low-memory screen (step 8)
        // shows it.
        device_checkbox_layout.setVisibility(View.GONE);
        device_checkbox_image = (ImageView) view.findViewById(R.id.device_checkbox_image);

        oneButtonView = LayoutInflater.from(context).inflate(R.layout.view_test_btn_one, null);

        device_one_button = (TextView) oneButtonView.findViewById(R.id.test_button);
        device_one_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The counter is increased before it is tested, so each branch below matches the
                // screen being left plus one. For example, clicking "返回" on the default finished
                // screen (5) makes step 6, which fires the finish callback.
                step++;
                // In the yangmei flow, the screens are: 0 intro, 1 mic prompt, 2 recording, 3
                // playback, 4 battery, 5 memory prompt, 6 finished, 7 silent warning, 8 low
                // memory.
                if(app_type.equalsIgnoreCase("yangmei")){
                    System.out.println("------------step is "+step);
                    // Leaving the memory prompt (5). On a pass, the flow shows finished (6). On a
                    // fail, it jumps to the low-memory screen (8). Either way, the result is
                    // reported with stepId -2.
                    if (step == 6) {
                        // The value from checkFreeMemory is divided by 1024 and printed with a G
                        // suffix; a reading of 3584 gives "3.5G". It is then compared with the
                        // exam's memory requirement.
                        double memory = Tools.checkFreeMemory()/1024.0;
                        if (memory >= MyApplication.getInstance().getMyExam().getMemoryNum()) {
                            stepAdd(-2, "通过 "+String.format("%.1f", memory) + "G");
                            startCheckForYangMei();
                        } else {
                            stepAdd(-2, "未通过 "+String.format("%.1f", memory) + "G");
                            step = 8;
                            startCheckForYangMei();
                        }
                    } else if (step == 7) {
                        // Leaving the finished screen (6): the counter is now 7, and that value is
                        // what the callback receives.
                        callback.onFinishCallback(step);
                    } else if(step == 8){
                        // Leaving the silent-mode warning (7) restarts at the mic prompt rather
                        // than the intro.
                        step = 1;
                        startCheckForYangMei();
                    } else if (step >= 9) {
                        if (!isSelected) {
                            Tools.showToast(context, "请确认是否知晓");
                        } else {
                            step = 6;
                            startCheckForYangMei();
                        }
                    }else {
                        startCheckForYangMei();
                    }
                } else {
                    // In the default flow, the screens are: 0 intro, 1 mic prompt, 2 recording, 3
                    // playback, 4 memory prompt, 5 finished, 6 silent warning, 7 low memory. Here
                    // the user is leaving the memory prompt (4); a failure jumps to 7.
                    if (step == 5) {
                        double memory = Tools.checkFreeMemory()/1024.0;
                        if (memory >= MyApplication.getInstance().getMyExam().getMemoryNum()) {
                            stepAdd(-2, "通过 "+String.format("%.1f", memory) + "G");
                            startCheck();
                        } else {
                            stepAdd(-2, "未通过 "+String.format("%.1f", memory) + "G");
                            step = 7;
                            startCheck();
                        }
                    } else if (step == 6 || step == 8) {
                        callback.onFinishCallback(step);
                    } else if(step == 7){
                        // Leaving the silent-mode warning (6) restarts the mic test at step 1.
                        step = 1;
                        startCheck();
                    } else {
                        startCheck();
                    }
                }

            }
        });
        twoButtonView = LayoutInflater.from(context).inflate(R.layout.view_test_btn_two, null);
        // "No sound" answer on the playback screen. It reports stepId -1 and jumps straight to the
        // silent-mode warning of the active flow.
        twoButtonView.findViewById(R.id.button_one).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The heartbeat message here only logs the user's choice over the socket; the
                // server result goes through stepAdd.
                WebSocketService.sendMessage(WebSocketService.HEART, "check silent", null,-1);
                stepAdd(-1, "无声音");
                if(app_type.equalsIgnoreCase("yangmei")){
                    step = 7;
                    startCheckForYangMei();
                } else {
                    step = 6;
                    startCheck();
                }
            }
        });
        // "Heard sound" answer: it reports stepId -1 and then moves from playback (3) to step 4.
        twoButtonView.findViewById(R.id.button_two).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebSocketService.sendMessage(WebSocketService.HEART, "check voiced", null,-1);
                stepAdd(-1, "有声音");
                step++;
                System.out.println("---------------MyApplication.getInstance().getMyExam().getMemoryNum() is "+MyApplication.getInstance().getMyExam().getMemoryNum());
                if(app_type.equalsIgnoreCase("yangmei")){
                    // With no memory requirement (0 or less), the yangmei flow jumps from playback
                    // straight to finished (6), skipping both the battery and memory screens.
                    if (MyApplication.getInstance().getMyExam().getMemoryNum() <= 0) {
                        step = 6;
                        startCheckForYangMei();
                    } else {
                        startCheckForYangMei();
                    }
                } else {
                    // With no memory requirement, the default flow skips the memory prompt and
                    // lands on finished (5).
                    if (MyApplication.getInstance().getMyExam().getMemoryNum() <= 0) {
                        step = 5;
                        startCheck();
                    } else {
                        startCheck();
                    }
                }

            }
        });

        // Draws the first screen; step was reset to 0 above.
        if (app_type.equalsIgnoreCase("yangmei")){
            startCheckForYangMei();
        } else {
            startCheck();
        }
        return view;
    }

    /**
     * 杨梅的新流程的步骤
     */
    public void startCheckForYangMei(){
        // The dots are updated first, and any playback is stopped, so that leaving the playback
        // screen by any route silences it.
        setDotImageForYangmei(step);
        stopPlayer();
        if (step == 0) {
            device_button_layout.removeAllViews();
            device_button_layout.addView(oneButtonView);
            device_image.setImageDrawable(Tools.getThemeDrawable(context,R.attr.phoneIcon));
            device_title_text.setText("设备检测");
            device_content_text.setText("为保证考试顺利进行，现在进行声音测试");
            device_status_text.setVisibility(View.INVISIBLE);
            device_one_button.setText("开始检测");
        } else if (step == 1) {
            device_button_layout.removeAllViews();
            device_button_layout.addView(oneButtonView);
            device_image.setImageDrawable(Tools.getThemeDrawable(context,R.attr.micphoneIcon));
            device_title_text.setText("手机话筒检测");
            device_content_text.setText("请点击开始录音，并念出下方文字");
            device_status_text.setVisibility(View.VISIBLE);
            device_status_text.setText("我正在测试话筒与扬声器");
            device_status_text.setPadding(10,5,10,5);
            device_status_text.setTextColor(context.getResources().getColor(R.color.orange));
            device_status_text.setBackgroundColor(context.getResources().getColor(R.color.light_orange));
            device_one_button.setText("开始录音");
            device_one_button.setBackground(context.getResources().getDrawable(R.drawable.green_button_shape));
            device_content_text.setVisibility(View.VISIBLE);
        } else  if (step == 2) {
            // During recording, the animated GIF replaces the static icon; step 3 swaps them back.
            device_image.setVisibility(View.INVISIBLE);
            Glide.with(context).asGif().load(R.raw.micphone).into(gifImageView);
            gifImageView.setVisibility(View.VISIBLE);
            device_button_layout.removeAllViews();
            device_button_layout.addView(oneButtonView);
            // A new file and recorder are created here; the button then reads "停止录音", and clicking
            // it moves to step 3, which stops the recorder.
            startRecord();
            device_one_button.setText("停止录音");
            device_one_button.setBackground(context.getResources().getDrawable(R.drawable.redbutton));
        } else  if (step == 3) {
            gifImageView.setVisibility(View.GONE);
            device_image.setVisibility(View.VISIBLE);
            device_button_layout.removeAllViews();
            device_button_layout.addView(twoButtonView);
            // The recorder is stopped before playback starts, so startPlayer opens a file whose
            // recording has ended.
            stopRecord();
            device_content_text.setVisibility(View.GONE);
            device_status_text.setText("录制内容是否听到声音");
            device_status_text.setTextColor(context.getResources().getColor(R.color.orange));
            device_status_text.setBackgroundColor(context.getResources().getColor(R.color.white));
            device_status_text.setTextSize(18);
            startPlayer();
        } else if (step == 4) {
            device_button_layout.removeAllViews();
            device_button_layout.addView(oneButtonView);
            device_image.setImageDrawable(Tools.getThemeDrawable(context,R.attr.battreyIcon));
            // The battery percentage is read once when the screen is drawn. A value of 0 or below
            // is treated as unreadable and gets the fallback text.
            final int pct = BatteryStatusHelper.getBatterypct(context);
            final boolean connect = BatteryStatusHelper.getBatteryStatus(context);
            device_title_text.setText("电量检测");
            if (pct>0) {
                if (connect)
                    device_status_text.setText("系统检测当前电量为：" + pct + "%\n已连接充电器");
                else
                    device_status_text.setText("系统检测当前电量为：" + pct + "%\n为确保考试顺利请将手机连接充电器");
            }else {
                device_status_text.setText("无法获取当前手机电量\n为确保考试顺利请将手机连接充电器");
            }

            device_status_text.setTextColor(context.getResources().getColor(R.color.orange));
            device_status_text.setBackgroundColor(context.getResources().getColor(R.color.white));
            device_status_text.setTextSize(18);
            device_one_button.setText("下一步");
            device_content_text.setVisibility(View.GONE);
            device_one_button.setBackground(Tools.getThemeDrawable(context,R.attr.oneDialogBtn));
        } else if (step == 5) {
            device_button_layout.removeAllViews();
            device_button_layout.addView(oneButtonView);
            device_image.setImageDrawable(Tools.getThemeDrawable(context,R.attr.memoryIcon));
            device_title_text.setText("内存检测");

            // Shows the exam's required amount; the actual free memory is measured only when the
            // button is clicked.
            device_status_text.setText("本次考试内存需：" + MyApplication.getInstance().getMyExam().getMemoryNum() + "GB");
            device_status_text.setTextColor(context.getResources().getColor(R.color.orange));
            device_status_text.setBackgroundColor(context.getResources().getColor(R.color.white));
            device_status_text.setTextSize(18);
            device_one_button.setText("开始检测");
            device_content_text.setVisibility(View.GONE);
            device_one_button.setBackground(Tools.getThemeDrawable(context,R.attr.oneDialogBtn));
        } else if (step == 6) {
            device_button_layout.removeAllViews();
            device_button_layout.addView(oneButtonView);
            device_one_button.setText("返回");
            device_title_text.setText("检测完成");
            device_status_text.setVisibility(View.GONE);
            // Hides the checkbox, because the flow can reach here from the low-memory screen,
            // which shows it.
            device_checkbox_layout.setVisibility(View.GONE);
            device_one_button.setBackground(Tools.getThemeDrawable(context,R.attr.oneDialogBtn));
            // The image is resized to 147×103 dp for the finished artwork. The new size stays for
            // any screen drawn later in this view.
            ViewGroup.LayoutParams para = device_image.getLayoutParams();
            para.height = Tools.dip2px(context, 103);
            para.width = Tools.dip2px(context, 147);
            device_image.setLayoutParams(para);
            device_image.setImageDrawable(Tools.getThemeDrawable(context, R.attr.finishDialogImage));
        } else if (step == 7) {
            device_button_layout.removeAllViews();
            device_button_layout.addView(oneButtonView);
            device_status_text.setText("请检查手机是否处于\n静音模式或音量过低");
            device_status_text.setTextColor(context.getResources().getColor(R.color.orange));
            device_status_text.setBackgroundColor(context.getResources().getColor(R.color.white));
            device_status_text.setTextSize(15);
            device_one_button.setText("再测一次");
            device_one_button.setBackground(context.getResources().getDrawable(R.drawable.green_button_shape));
        } else if (step == 8) {
            device_button_layout.removeAllViews();
            device_button_layout.addView(oneButtonView);
            device_one_button.setText("完成检测");
            device_title_text.setText("内存检测");
            double memory = Tools.checkFreeMemory()/1024.0;
            device_status_text.setText("检测内存剩余大小为：" + String.format("%.1f", memory) + "G "+ "小于\n本次考试要求，请及时清理手机内\n存空间以免影响考试。");
            // Forces the user to tick the box again on every visit before the step-9 branch lets
            // them continue.
            isSelected = false;
            device_checkbox_layout.setVisibility(View.VISIBLE);
            // The listener is replaced on each visit, so repeated visits do not stack toggles.
            device_checkbox_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkbox();
                }
            });
            device_status_text.setTextSize(15);
            device_status_text.setGravity(4);
            device_one_button.setBackground(Tools.getThemeDrawable(context,R.attr.oneDialogBtn));
            device_image.setImageDrawable(context.getResources().getDrawable(R.drawable.memory_icon));
        }
    }

    /**
     * Toggles the acknowledgement flag and swaps the tick image to match. Only the step-9 branch
     * of the one-button handler reads the flag.
     */
    public void checkbox() {
        if (isSelected) {
            device_checkbox_image.setImageDrawable(context.getResources().getDrawable(R.drawable.regist_check_n));
            isSelected = false;
        } else {
            device_checkbox_image.setImageDrawable(context.getResources().getDrawable(R.drawable.regist_check_s));
            isSelected = true;
        }
    }

    /**
     * Default flow redraw. Each branch replaces the button bar and sets only the fields it needs,
     * so text, sizes and colours set by an earlier screen carry over unless overwritten.
     */
    public void startCheck() {
        setDotImage(step);
        stopPlayer();
        if (step == 0) {
            device_button_layout.removeAllViews();
            device_button_layout.addView(oneButtonView);
            device_image.setImageDrawable(Tools.getThemeDrawable(context,R.attr.phoneIcon));
            device_title_text.setText("设备检测");
            device_content_text.setText("为保证考试顺利进行，现在进行声音测试");
            device_status_text.setVisibility(View.INVISIBLE);
            device_one_button.setText("开始检测");
        } else if (step == 1) {
            device_button_layout.removeAllViews();
            device_button_layout.addView(oneButtonView);
            device_image.setImageDrawable(Tools.getThemeDrawable(context,R.attr.micphoneIcon));
            device_title_text.setText("手机话筒检测");
            device_content_text.setText("请点击开始录音，并念出下方文字");
            device_status_text.setVisibility(View.VISIBLE);
            device_status_text.setText("我正在测试话筒与扬声器");
            device_status_text.setPadding(10,5,10,5);
            device_status_text.setTextColor(context.getResources().getColor(R.color.orange));
            device_status_text.setBackgroundColor(context.getResources().getColor(R.color.light_orange));
            device_one_button.setText("开始录音");
            device_one_button.setBackground(context.getResources().getDrawable(R.drawable.green_button_shape));
            device_content_text.setVisibility(View.VISIBLE);
        } else  if (step == 2) {
            device_image.setVisibility(View.INVISIBLE);
            Glide.with(context).asGif().load(R.raw.micphone).into(gifImageView);
            gifImageView.setVisibility(View.VISIBLE);
            device_button_layout.removeAllViews();
            device_button_layout.addView(oneButtonView);
            startRecord();
            device_one_button.setText("停止录音");
            device_one_button.setBackground(context.getResources().getDrawable(R.drawable.redbutton));
        } else  if (step == 3) {
            gifImageView.setVisibility(View.GONE);
            device_image.setVisibility(View.VISIBLE);
            device_button_layout.removeAllViews();
            device_button_layout.addView(twoButtonView);
            stopRecord();
            device_content_text.setVisibility(View.GONE);
            device_status_text.setText("录制内容是否听到声音");
            device_status_text.setTextColor(context.getResources().getColor(R.color.orange));
            device_status_text.setBackgroundColor(context.getResources().getColor(R.color.white));
            device_status_text.setTextSize(18);
            startPlayer();
        } else if (step == 4) {
            device_button_layout.removeAllViews();
            device_button_layout.addView(oneButtonView);
            device_image.setImageDrawable(Tools.getThemeDrawable(context,R.attr.memoryIcon));
            device_title_text.setText("内存检测");

            device_status_text.setText("本次考试内存需：" + MyApplication.getInstance().getMyExam().getMemoryNum() + "GB");
            device_status_text.setTextColor(context.getResources().getColor(R.color.orange));
            device_status_text.setBackgroundColor(context.getResources().getColor(R.color.white));
            device_status_text.setTextSize(18);
            device_one_button.setText("开始检测");
            device_content_text.setVisibility(View.GONE);
            device_one_button.setBackground(Tools.getThemeDrawable(context,R.attr.oneDialogBtn));
        } else if (step == 5) {
            device_button_layout.removeAllViews();
            device_button_layout.addView(oneButtonView);
            device_one_button.setText("返回");
            device_title_text.setText("检测完成");
            // INVISIBLE, unlike GONE in the yangmei finished screen, keeps the status line's space
            // in the layout.
            device_status_text.setVisibility(View.INVISIBLE);
            device_one_button.setBackground(Tools.getThemeDrawable(context,R.attr.oneDialogBtn));
            ViewGroup.LayoutParams para = device_image.getLayoutParams();
            para.height = Tools.dip2px(context, 103);
            para.width = Tools.dip2px(context, 147);
            device_image.setLayoutParams(para);
            device_image.setImageDrawable(Tools.getThemeDrawable(context,R.attr.finishDialogImage));
        } else if (step == 6) {
            device_button_layout.removeAllViews();
            device_button_layout.addView(oneButtonView);
            device_status_text.setText("请检查手机是否处于\n静音模式或音量过低");
            device_status_text.setTextColor(context.getResources().getColor(R.color.orange));
            device_status_text.setBackgroundColor(context.getResources().getColor(R.color.white));
            device_status_text.setTextSize(15);
            device_one_button.setText("再测一次");
            device_one_button.setBackground(context.getResources().getDrawable(R.drawable.green_button_shape));
        } else if (step == 7) {
            device_button_layout.removeAllViews();
            device_button_layout.addView(oneButtonView);
            // Unlike the yangmei low-memory screen, this one has no checkbox; its button leads to
            // step 8 and the finish callback.
            device_one_button.setText("返回");
            device_title_text.setText("内存检测");
            double memory = Tools.checkFreeMemory()/1024.0;
            device_status_text.setText("检测内存剩余大小为：" + String.format("%.1f", memory) + "G "+ "小于\n本次考试要求，请及时清理手机内\n存空间以免影响考试。");
            device_status_text.setTextSize(15);
            device_status_text.setGravity(4);
            device_one_button.setBackground(Tools.getThemeDrawable(context,R.attr.oneDialogBtn));
            device_image.setImageDrawable(context.getResources().getDrawable(R.drawable.memory_icon));
        }

    }


    /**
     * Resets all five dots and then highlights one per default step: the silent warning (6) shares
     * the mic dot, and low memory (7) shares the memory dot.
     */
    public void setDotImage(int step) {
        device_dot_1.setImageDrawable(Tools.getThemeDrawable(context,R.attr.unselectDot));
        device_dot_2.setImageDrawable(Tools.getThemeDrawable(context,R.attr.unselectDot));
        device_dot_3.setImageDrawable(Tools.getThemeDrawable(context,R.attr.unselectDot));
        device_dot_4.setImageDrawable(Tools.getThemeDrawable(context,R.attr.unselectDot));
        device_dot_5.setImageDrawable(Tools.getThemeDrawable(context,R.attr.unselectDot));
        if (step == 0) {
            device_dot_1.setImageDrawable(Tools.getThemeDrawable(context,R.attr.selectDot));
        } else if (step == 1 || step == 2 || step == 6) {
            device_dot_2.setImageDrawable(Tools.getThemeDrawable(context,R.attr.selectDot));
        } else if (step == 3) {
            device_dot_3.setImageDrawable(Tools.getThemeDrawable(context,R.attr.selectDot));
        } else if (step == 4 || step == 7) {
            device_dot_4.setImageDrawable(Tools.getThemeDrawable(context,R.attr.selectDot));
        } else if (step == 5) {
            device_dot_5.setImageDrawable(Tools.getThemeDrawable(context,R.attr.selectDot));
        }
    }

    /**
     * Six-dot version for the yangmei flow. The silent warning (7) shares the mic dot, and both
     * the finished (6) and low-memory (8) screens light the last dot.
     */
    public void setDotImageForYangmei(int step) {
        device_dot_1.setImageDrawable(Tools.getThemeDrawable(context,R.attr.unselectDot));
        device_dot_2.setImageDrawable(Tools.getThemeDrawable(context,R.attr.unselectDot));
        device_dot_3.setImageDrawable(Tools.getThemeDrawable(context,R.attr.unselectDot));
        device_dot_4.setImageDrawable(Tools.getThemeDrawable(context,R.attr.unselectDot));
        device_dot_5.setImageDrawable(Tools.getThemeDrawable(context,R.attr.unselectDot));
        device_dot_6.setImageDrawable(Tools.getThemeDrawable(context,R.attr.unselectDot));
        if (step == 0) {
            device_dot_1.setImageDrawable(Tools.getThemeDrawable(context,R.attr.selectDot));
        } else if (step == 1 || step == 2 || step == 7) {
            device_dot_2.setImageDrawable(Tools.getThemeDrawable(context,R.attr.selectDot));
        } else if (step == 3) {
            device_dot_3.setImageDrawable(Tools.getThemeDrawable(context,R.attr.selectDot));
        } else if (step == 4) {
            device_dot_4.setImageDrawable(Tools.getThemeDrawable(context,R.attr.selectDot));
        } else if (step == 5) {
            device_dot_5.setImageDrawable(Tools.getThemeDrawable(context,R.attr.selectDot));
        } else if(step == 6 || step == 8){
            device_dot_6.setImageDrawable(Tools.getThemeDrawable(context,R.attr.selectDot));
        }
    }

    /**
     * Builds a path under URLUtils.SAVEPATH named with the current millisecond time and creates
     * the file if absent. A creation failure is only printed, and fileName is still set, so the
     * recorder is then given that path anyway.
     */
    private void createFile(){
        fileName = URLUtils.SAVEPATH+ "/" + System.currentTimeMillis() + ".mp3";
        File file = new File(fileName);
        if(!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Any recorder left running is stopped before a new one takes over, so only one instance
     * writes at a time.
     */
    private void startRecord(){

        createFile();

        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder = null;
        }
        mRecorder = new Mp3Recorder();

        //监听录音过程中回调的声音分贝值(非真正分贝值)
        mRecorder.setAudioListener(new AudioRecordListener() {
            @Override
            public void onGetVolume(int db) {
            }
        });

        //开始录音，需要传递录音文件保存路径
        mRecorder.start(fileName);
    }

    /**
     * Safe to call when nothing is recording; it only acts on a non-null recorder.
     */
    public void stopRecord(){
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder = null;
        }
    }

    /**
     * Releases any previous player before streaming the file named by fileName. An IOException
     * from play is printed and leaves the new player assigned.
     */
    private void startPlayer(){
        if(player != null) {
            player.stop();
            player.release();
            player = null;
        }
        player = new MP3RadioStreamPlayer();
        player.setUrlString(fileName);
        try {
            player.play();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called at the start of every redraw; it does nothing when no player exists.
     */
    public void stopPlayer(){
        if(player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * Posts one check result to the server without blocking the flow. stepId -1 is used for the
     * sound answer and -2 for the memory result, with opInfo holding the display text.
     */
    public void stepAdd(int stepId, String info) {
        WebSocketService.sendMessage(WebSocketService.HEART, "DeviceView /api/app/step/add", null,-1);
        String timestamp = System.currentTimeMillis() + "";
        // The per-request key is the first 16 characters of the MD5 of token plus timestamp. The
        // same key encrypts the request body and is given to the converter for the response.
        String secret = EncryptUtils.md5(Tools.getLoginUser(context).getToken() + timestamp).substring(0, 16);
        // A new Retrofit instance is built on each call because the converter is bound to this
        // request's key.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLUtils.UTIL_BASE_URL)
                .addConverterFactory(CustomGsonConverterFactory.create(secret)) // 解密
                .build();

        PostRequest_Interface request = retrofit.create(PostRequest_Interface.class);

        // Identifies the user, the paper and the exam sign-up record, along with the step result.
        Map<String, Object> params = new HashMap<>();
        params.put("uid", Tools.getLoginUser(context).getId());
        params.put("paperId", MyApplication.getInstance().getMyExam().getPaperId());
        params.put("userSignId", MyApplication.getInstance().getMyExam().getId());
        params.put("stepId", stepId);
        params.put("opInfo", info);

        String payload = new Gson().toJson(params);

        // The JSON is encrypted with the per-request key before being sent as an application/json
        // body.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Tools.JsonToAesParams(payload, secret));
        // The same timestamp that derives the key is sent as a header, together with the token,
        // app identity, version and signature.
        Call<BaseResult> register = request.stepAdd(Tools.getLoginUser(context).getToken(),
                URLUtils.APP_NAME,
                URLUtils.AccessKeyId,
                URLUtils.ENV,
                Tools.getVersionName(context),
                timestamp,
                Tools.getSignature(context, timestamp),
                body);
        register.enqueue(new Callback<BaseResult>() {
            @Override
            public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                // Retrofit calls onResponse for any HTTP reply, including error statuses, so this
                // log line does not confirm the server accepted the step.
                WebSocketService.sendMessage(WebSocketService.HEART, "DeviceView /api/app/step/add success ", null,-1);
            }

            @Override
            public void onFailure(Call<BaseResult> call, Throwable t) {
                // Network or conversion failures are only logged over the socket; the check flow
                // continues regardless.
                WebSocketService.sendMessage(WebSocketService.HEART, "DeviceView /api/app/step/add onFailure "+t, null,-1);
            }
        });
    }
}
