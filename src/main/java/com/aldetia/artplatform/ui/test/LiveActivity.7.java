package com.aldetia.artplatform.ui.test;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.result.Steps;
import com.aldetia.artplatform.ui.test.rtc.LiveDialog;
import com.aldetia.artplatform.ui.test.rtc.MenuConfigResult;
import com.aldetia.artplatform.ui.test.rtc.UserDataCenter;
import com.aldetia.artplatform.ui.utils.Tools;

import io.agora.advancedvideo.rawdata.MediaDataAudioObserver;
import io.agora.advancedvideo.rawdata.MediaDataObserverPlugin;
import io.agora.advancedvideo.rawdata.MediaDataVideoObserver;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;

// This file is one excerpt of the LiveActivity class. It holds the help request,
// popup menu, exam question, confirmation dialog and camera capture handling.
// Members used here but declared elsewhere in the class:
//   private Handler cameraActionHandler
//   public void finishBtnClick(View view)
//   public int dip2px(Context context, float f)
//   private void updateStatus(String status)
//   public void helpBtnClick(View view)
//   private void setCameraTimerTask()
//   private void getExamQuestion()
//   private void getVerifyConfig()
//   public Bitmap getNativeImage(String s)
//   private void getBoardcastList()
public class LiveActivity<Int> extends RtcBaseActivity implements Thread.UncaughtExceptionHandler,MediaDataAudioObserver,MediaDataVideoObserver,LiveFinishCallback {

    private TextView examQuestion;
    /**
     * Changed only by the confirm button in helpDialog. It also sets the title and colour of menu
     * item 1.
     */
    private boolean isHelpNow = false;
    private Timer cameraTimer;
    private PopupMenu popupMenu;
    private ArrayList configList;
    private MediaDataObserverPlugin mediaDataObserverPlugin;
    private Map configMap;
    private boolean isfront = false;
    private int step;

    private int countDown = 3;
    private LiveDialog myDialog;
    private ArrayList menuList;
    private boolean isOpen = false;
    private boolean isShowExamQuestion = false;


    /**
     * Asks to confirm sending or cancelling a help request. The state flips only when confirm is
     * pressed; cancel leaves it unchanged.
     */
    public void helpDialog() {


        View view2 = LayoutInflater.from(this).inflate(R.layout.two_btn_dialog_layout, null, false);


        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view2).create();
        dialog.setCancelable(false);


        final ImageView imageView = (ImageView) view2.findViewById(R.id.dialog_image);
        imageView.setVisibility(View.GONE);

        TextView title_textVie = (TextView) view2.findViewById(R.id.alert_Title_text);

        // The title follows the state at the time the dialog opens.
        if(isHelpNow == true){
            title_textVie.setText("是否取消帮助请求？");
        }else{
            title_textVie.setText("是否向监考老师发出帮助请求？");
        }


        TextView btn_cancel = (TextView) view2.findViewById(R.id.btn_cancel_high_opion);
        btn_cancel.setText("取消");

        TextView btn_agree = (TextView) view2.findViewById(R.id.btn_agree_high_opion);
        btn_agree.setText("确认");


        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btn_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //发送帮助请求 或取消帮助请求
                if(isHelpNow == true) {
                    updateStatus("video_cancel");
                    isHelpNow = false;
                }else{
                    updateStatus("video_help");
                    isHelpNow = true;
                }

                dialog.dismiss();


            }
        });


        dialog.show();

        // The width is set after show() because the dialog applies its own layout when shown.
        // Dividing before multiplying truncates: a 1080 px display gives 1080 / 7 = 154, then 154
        // * 4 = 616 px.
        dialog.getWindow().setLayout(getWindowManager().getDefaultDisplay().getWidth() /7 *4, WindowManager.LayoutParams.WRAP_CONTENT);

    }


    /**
     * Without a built menu, the verify config is requested instead and nothing is shown.
     */
    public void showPopupMenu(View view) {

        if (popupMenu != null && popupMenu.getMenu() != null) {

            RelativeLayout layout = (RelativeLayout) findViewById(R.id.boardcast_list_layout);
            layout.setVisibility(View.GONE);

            // Item 1 shows the help request state: red while help is pending, black otherwise.
            if (isHelpNow == true) {
                Menu menuMenu = popupMenu.getMenu();
                for (int i = 0; i < menuMenu.size(); i++) {
                    MenuItem menuItem = menuMenu.getItem(i);

                    if (menuItem.getItemId() == 1) {
                        String language = this.getResources().getConfiguration().locale.getLanguage();

                        int color = getBaseContext().getResources().getColor(R.color.button_red);
                        SpannableString string = new SpannableString(getResources().getString(R.string.menu_helping));
                        string.setSpan(new ForegroundColorSpan(color), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        menuItem.setTitle(string);

                        break;
                    }
                }
            } else {
                Menu menuMenu = popupMenu.getMenu();
                for (int i = 0; i < menuMenu.size(); i++) {
                    MenuItem menuItem = menuMenu.getItem(i);

                    if (menuItem.getItemId() == 1) {
                        String language = this.getResources().getConfiguration().locale.getLanguage();

                        int color = getBaseContext().getResources().getColor(R.color.black);
                        SpannableString string = new SpannableString(getResources().getString(R.string.menu_help));
                        string.setSpan(new ForegroundColorSpan(color), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        menuItem.setTitle(string);

                        break;
                    }
                }
            }


            Menu menuMenu = popupMenu.getMenu();
            for (int i = 0; i < menuMenu.size(); i++) {
                MenuItem menuItem = menuMenu.getItem(i);
                System.out.println("----------------menuItem is " + menuItem.getTitle());
                //菜单配置表
                for (int j = 0; j < menuList.size(); j++) {
                    MenuConfigResult menuConfig = (MenuConfigResult) menuList.get(j);
                    String itemName = menuConfig.getZhCn();
                    // The exit entry is shown as "交卷", so its config name is mapped to that title
                    // before comparing.
                    if( itemName.equalsIgnoreCase("退出考场")){
                        itemName = "交卷";
                    }
                    // Titles are rewritten to the config name below, so a later call still matches
                    // by the same text. Item 1 matches only if its config name equals the help
                    // string just set above.
                    if (menuItem.getTitle().toString().equalsIgnoreCase(itemName)) {
                        long startime = menuConfig.getStartTime();
                        long endtime = menuConfig.getEndTime();
                        String msg = menuConfig.getMsg();

                        long currentTime = System.currentTimeMillis();

                        // A zero start time means no open window is set, and the title stays
                        // black.
                        if( startime != 0 && currentTime != 0) {
                            if (currentTime < startime || currentTime > endtime) {

                                if (startime == 0 && currentTime <= endtime) {
                                    //不做处理 可使用
                                    int color = getBaseContext().getResources().getColor(R.color.black);
                                    SpannableString string = new SpannableString(itemName);
                                    string.setSpan(new ForegroundColorSpan(color), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    menuItem.setTitle(string);
                                } else {
                                    //变成灰色
                                    int color = getBaseContext().getResources().getColor(R.color.gray);
                                    SpannableString string = new SpannableString(itemName);
                                    string.setSpan(new ForegroundColorSpan(color), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    menuItem.setTitle(string);
                                }
                            } else {
                                //黑色可使用
                                int color = getBaseContext().getResources().getColor(R.color.black);
                                SpannableString string = new SpannableString(itemName);
                                string.setSpan(new ForegroundColorSpan(color), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                menuItem.setTitle(string);
                            }
                        }else{
                            int color = getBaseContext().getResources().getColor(R.color.black);
                            SpannableString string = new SpannableString(itemName);
                            string.setSpan(new ForegroundColorSpan(color), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            menuItem.setTitle(string);
                        }

                        System.out.println("------------startTime is " + startime);
                        System.out.println("------------endTime is " + endtime);
                        System.out.println("------------msg is " + msg);
                        break;
                    }
                }

            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    long startTime = 0;
                    long endTime = 0;
                    String msg = "";
                    // Configs are found here by the item's order against the config index, while
                    // the colouring above matches by title. The two keys must agree for an item to
                    // be both coloured and clickable.
                    for (int i = 0; i < menuList.size(); i++) {
                        MenuConfigResult menuConfig = (MenuConfigResult) menuList.get(i);
                        if( item.getOrder() == menuConfig.getIndex() ){
                            startTime = menuConfig.getStartTime();
                            endTime = menuConfig.getEndTime();
                            msg = menuConfig.getMsg();
                            System.out.println("------------startTime is " + startTime);
                            System.out.println("------------endTime is " + endTime);
                            System.out.println("------------msg is " + msg);
                            break;
                        }

                    }

                    long currentTime = System.currentTimeMillis();
                    System.out.println("------------currentTime is " + currentTime);

                    // An item with no config whose index equals its order keeps start and end at
                    // 0, so the current time is past the end and the click is always refused with
                    // the default toast. A start of 0 passes only while now is at or before the
                    // end time.
                    if (currentTime < startTime || currentTime > endTime) {
                        //提示信息
                        if (msg.equalsIgnoreCase("")) {
                            Tools.showToast(LiveActivity.this, "该功能未到开放时间");
                        } else {
                            Tools.showToast(LiveActivity.this, msg);
                        }
                    } else {

                        // Returning true marks the click as handled. Unknown ids and refused
                        // clicks fall through to false.
                        switch (item.getItemId()) {

                            //center help
                            case 1:
                                helpBtnClick(null);
                                return true;
                            //person shot
                            case 2:
                                isfront = true;
                                step = 0;
                                // configMap is keyed by the item order as a string; order 2 reads
                                // key "2". configList and step must be set before personShot,
                                // which reads configList.get(step).
                                configList = (ArrayList) configMap.get( item.getOrder() + "");

                                personShot();
                                return true;

                            // Uses the same step list as case 2 but runs the finish flow with
                            // isfront false.
                            case 3:
                                isfront = false;
                                step = 0;
                                configList = (ArrayList) configMap.get( item.getOrder() + "");

                                finishBtnClick(null);
                                return true;
                            case 4:
                                confirmDialog();
                                return true;

                            case 5:
                                getBoardcastList();
                                return true;
                            case 6:
                                //考试题目
                                showExamLayout();
                                return true;

                        }

                    }

                    return false;
                }
            });

            popupMenu.show();
        }else{
            getVerifyConfig();
        }
    }

    public void showExamLayout(){
        getExamQuestion();
    }



    private void personShot() {

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.video_layout);
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) layout.getLayoutParams();

        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        defaultDisplay.getSize(outSize);

        int width = outSize.x;
        int height = outSize.y;

        System.out.println("width is" + width + "  height is " + height);

        // Both sides must exceed the limits. 1920x1080 takes this branch, with height from 1920 /
        // 8 = 240 and width from 1080 / 2 = 540. 1280x720 falls to the other branch, with 1280 / 5
        // = 256 and 720 / 1.5 = 480.
        if( width >1280 && height >720) {
            // Height is derived from the screen width and width from the screen height.
            param.height = dip2px(this, width / 8.0f);
            param.width =  dip2px(this, height / 2.0f);
        }else{
            param.height = dip2px(this, width / 5.0f);
            param.width = dip2px(this, height / 1.5f);

        }

        layout.setLayoutParams(param);
        layout.setVisibility(View.VISIBLE);

        Steps steps = (Steps) configList.get(step);

        // One more than the configured count down for this step.
        countDown = steps.getCountDown() + 1;

        //背景遮罩处理
        if (steps.getMaskUrl() != null && !steps.getMaskUrl().equalsIgnoreCase("")) {
            String maskUrl = steps.getMaskUrl();
            // The file name is the last URL path segment plus ".png". A URL ending in "/mask1"
            // loads files/images/mask1.png.
            String name = maskUrl.substring(maskUrl.lastIndexOf("/") + 1);

            String path = getBaseContext().getFilesDir() + "/images/" + name + ".png";

            Bitmap bitmap = getNativeImage(path);

            ImageView image = (ImageView) findViewById(R.id.person_shade_image);
            // Stops the endless scale animation the QR path starts on this image before a new mask
            // is shown.
            image.clearAnimation();
            image.setImageBitmap(bitmap);
            image.setVisibility(View.VISIBLE);
        }

        //文字提示流程
        TextView textView = (TextView) findViewById(R.id.camera_infomation_text);
        // The literal text "null" counts as no brief, as does a null value.
        if(steps.getBrief() != null && !steps.getBrief().equalsIgnoreCase("null")) {
            textView.setText(steps.getBrief());
        }else{
            textView.setText("");
        }

        RelativeLayout shotLayout = (RelativeLayout) findViewById(R.id.camera_layout);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) shotLayout.getLayoutParams();

        if( width >1280 && height >720) {
            layoutParams.height = dip2px(this, width / 8.0f);
        }else{
            layoutParams.height = dip2px(this, width / 5.0f);
        }

        shotLayout.setLayoutParams(layoutParams);

        RelativeLayout backgroundLayout = (RelativeLayout) findViewById(R.id.camera_backgroud_layout);
        RelativeLayout imageLayout = (RelativeLayout) findViewById(R.id.person_shot_layout);

        //设置置顶
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Z order needs API 21; the shot layout sits one step above its background. Older
            // devices keep layout order.
            imageLayout.setZ(1000);
            backgroundLayout.setZ(999);
        }
        String algorithmType = steps.getAlgorithmType();
        // Only these two algorithm types change the buttons. Any other type leaves them as the
        // last step set them.
        if ( algorithmType.equalsIgnoreCase("face_match")) {

            RelativeLayout shotLayout_one_button = (RelativeLayout) findViewById(R.id.camera_one_button_layout);
            shotLayout_one_button.setVisibility(View.VISIBLE);
            ImageView imageViewIcon = (ImageView) findViewById(R.id.camera_icon);
            imageViewIcon.setVisibility(View.VISIBLE);
            RelativeLayout shotLayout_text = (RelativeLayout) findViewById(R.id.camera_shot_text);
            shotLayout_text.setVisibility(View.VISIBLE);
            TextView textviewTakePhoto = (TextView) findViewById(R.id.tack_photo_text);
            textviewTakePhoto.setText(R.string.menu_take_photo);
            TextView timerText = (TextView) findViewById(R.id.person_snapshot_timer_text);
            timerText.setVisibility(View.INVISIBLE);
            RelativeLayout shotLayout_two_button = (RelativeLayout) findViewById(R.id.camera_two_button_layout);
            shotLayout_two_button.setVisibility(View.INVISIBLE);
        }else if(algorithmType.equalsIgnoreCase("verify_qr_code")){
            RelativeLayout shotLayout_one_button = (RelativeLayout) findViewById(R.id.camera_one_button_layout);
            shotLayout_one_button.setVisibility(View.VISIBLE);
            ImageView imageViewIcon = (ImageView) findViewById(R.id.camera_icon);
            imageViewIcon.setVisibility(View.VISIBLE);
            TextView textviewTakePhoto = (TextView) findViewById(R.id.tack_photo_text);
            textviewTakePhoto.setText(R.string.menu_take_qrcode);
            TextView timerText = (TextView) findViewById(R.id.person_snapshot_timer_text);
            timerText.setVisibility(View.INVISIBLE);
            RelativeLayout shotLayout_two_button = (RelativeLayout) findViewById(R.id.camera_two_button_layout);
            shotLayout_two_button.setVisibility(View.INVISIBLE);

        }

    }

    /**
     * Toggles the exam panel between a 45x30 dp tab and a panel the size of the whole display.
     */
    public void examTextOnClicked(View view){


        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) view.getLayoutParams();

        examQuestion = (TextView) findViewById(R.id.exam_question);
        ImageView imageViewIcon = (ImageView) findViewById(R.id.exam_arrow_image);

        // The rule is removed first so the collapsed tab is not left anchored below the status
        // bar.
        param.removeRule(RelativeLayout.BELOW);
        if(isOpen == true){
            isOpen = false;
            examQuestion.setVisibility(View.INVISIBLE);
            if( isShowExamQuestion == false ){
                TextView textView = (TextView) findViewById(R.id.no_question);
                textView.setVisibility(View.INVISIBLE);
            }else{
                AppCompatTextView textView = (AppCompatTextView) findViewById(R.id.exam_question_botton);
                textView.setVisibility(View.INVISIBLE);
            }

            param.height = Tools.dip2px(this,30);
            param.width = Tools.dip2px(this,45);


            imageViewIcon.setImageDrawable(getResources().getDrawable(R.drawable.arrow_up_icon));
        }else{
            isOpen = true;
            examQuestion.setText(getResources().getString(R.string.exam_question_open));
            examQuestion.setVisibility(View.VISIBLE);

            param.addRule(RelativeLayout.BELOW, R.id.status_bar_layout);


            if( isShowExamQuestion == false ){
                TextView textView = (TextView) findViewById(R.id.no_question);
                textView.setVisibility(View.VISIBLE);
            }else{
                AppCompatTextView textView = (AppCompatTextView) findViewById(R.id.exam_question_botton);
                String isGet = Tools.getIsGetExam(LiveActivity.this, UserDataCenter.getInstance().getPersonData().getId(), UserDataCenter.getInstance().getExamData().getId());
                // A non-empty stored value for this person and exam hides the button; an empty one
                // shows it.
                if( !isGet.equalsIgnoreCase("") ){
                    textView.setVisibility(View.INVISIBLE);
                }else{
                    textView.setVisibility(View.VISIBLE);
                }
            }

            Display defaultDisplay = getWindowManager().getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            defaultDisplay.getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            System.out.println("------------screenWidth is " + screenWidth + "  screenHeight is " + screenHeight);

            param.height = screenHeight;
            param.width = screenWidth;


            imageViewIcon.setImageDrawable(getResources().getDrawable(R.drawable.arrow_down_icon));

        }

        view.setLayoutParams(param);


    }


    /**
     * A new dialog is built on every call and replaces the one held in myDialog.
     */
    public void confirmDialog(){
        myDialog = new LiveDialog(LiveActivity.this, R.style.MyDialog);


        myDialog.setExamId(UserDataCenter.getInstance().getPersonData().getNum());
        myDialog.setRoomId(UserDataCenter.getInstance().getExamData().getNum());
        myDialog.setPersonImg(UserDataCenter.getInstance().getPersonData().getPhoto());



        myDialog.setNoOnclickListener(getResources().getString(R.string.cancel), new LiveDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {

                myDialog.dismiss();

            }
        });


        myDialog.show();

    }


    public void cameraButtonOnClicked(View view){


        Steps steps = (Steps) configList.get(step);

        if(!steps.getAlgorithmType().equalsIgnoreCase("verify_qr_code")){
            ImageView image = (ImageView) findViewById(R.id.person_snapshot_image);

            image.setVisibility(View.GONE);

            // Only one timer is created while cameraTimer is non-null, so repeated taps do not
            // start a second task.
            if (cameraTimer == null) {
                cameraTimer = new Timer();
                setCameraTimerTask();
            }
        }else{

            TextView textView = (TextView) findViewById(R.id.tack_photo_text);
            textView.setText(R.string.menu_taking_qrcode);


            // The snapshot is saved off the UI thread, and the animation is started back on it
            // because views may only be changed there.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if( mediaDataObserverPlugin != null){

                        mediaDataObserverPlugin.savePersonSnapshot();

                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ImageView image = (ImageView) findViewById(R.id.person_shade_image);
                            // Scales from 1.0 to 1.3 around the image centre over 1.5 s.
                            ScaleAnimation animation = new ScaleAnimation(1.0f, 1.3f, 1.0f, 1.3f,
                                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

                            animation.setDuration(1500);
                            // -1 repeats forever; the animation runs until personShot clears it.
                            animation.setRepeatCount(-1);
                            animation.setFillAfter(false);


                            image.startAnimation(animation);
                        }
                    });



                }
            }).start();



        }

    }

    public void cancelSnapshotOnClicked(View view){

        System.out.println("-------------------------点击退出了");


        // What code 7 does is decided by cameraActionHandler.
        Message m = new Message();
        m.what = 7;
        cameraActionHandler.sendMessage(m);

    }


}
