/*
 * Shows the selected exam's personal-information card and lets the user confirm it or report a
 * mismatch. initView runs from onStart, so every return to the foreground rebuilds the loading
 * dialog and re-reads all fields from MyApplication's current exam. The photo comes from the first
 * source that is available: a non-blank head URL, then an in-memory head bitmap, then a local
 * file. The exam type decides which rows are hidden and which labels are replaced. Confirming
 * returns to CheckInInputActivity with FLAG_ACTIVITY_CLEAR_TOP, and rejecting shows a
 * single-button notice dialog.
 */
package com.aldetia.artplatform.ui.offline.checkin;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.exam.WebSocketService;
import com.aldetia.artplatform.ui.utils.BaseActivity;
import com.aldetia.artplatform.ui.utils.LoadDialogUtils;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.bumptech.glide.Glide;

public class CheckInAdmissionCardActivity extends BaseActivity {

  /**
   * Set by initView when free space is at or below the space the exam needs.
   */
  private boolean isLow = false;
  /**
   * Formatted free-space text from initView, such as "800.0M" or "1.50G".
   */
  private String freeStr = "";
  private ImageView userImage;
  private TextView nameTextView;
  private TextView admissionNumberTextView;
  private TextView idCardTextView;
  private TextView majorTextView;
  private TextView levelTextView;
  private TextView areaTextView;
  private TextView timeTextView;
  private TextView durationTextView;
  private TextView memoryTextView;

  /**
   * Loading dialog created in initView. Every photo branch closes it, including the branch where
   * no photo source exists.
   */
  private Dialog mDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_admission_card);
    WebSocketService.sendMessage(WebSocketService.HEART, "AdmissionCardActivity onCreate", null, -1);
  }

  @Override
  protected void onStart() {
    super.onStart();
    WebSocketService.sendMessage(WebSocketService.HEART, "AdmissionCardActivity onStart", null, -1);
    Tools.getPersistentObject();

    // initView is called here rather than in onCreate, so it runs again each time the activity
    // restarts.
    initView();
  }

  @Override
  protected void onResume() {
    WebSocketService.sendMessage(WebSocketService.HEART, "AdmissionCardActivity onResume", null, -1);
    Tools.checkTokenExpiry(CheckInAdmissionCardActivity.this);
    super.onResume();
  }

  public void initView() {
    // The dialog is marked non-cancelable, so only a closeDialog call in one of the photo branches
    // below dismisses it.
    mDialog = LoadDialogUtils.createLoadingDialog(CheckInAdmissionCardActivity.this, "");
    mDialog.setCancelable(false);
    userImage = findViewById(R.id.admission_card_image);
    this.getIntent();
    final String examType = Tools.getSelectExamType(CheckInAdmissionCardActivity.this);
    TextView label = findViewById(R.id.admission_card_label);
    label.setText("个人信息查看");
    // A head URL counts only when it is non-null and still non-empty after trim. Otherwise the
    // code falls through to the bitmap and then to the local file.
    if (MyApplication.getInstance().getMyExam().getHeadUrl() != null && !MyApplication.getInstance().getMyExam().getHeadUrl().trim().equalsIgnoreCase("") && !MyApplication.getInstance().getMyExam().getHeadUrl().trim().isEmpty()) {
      // initView runs on the main thread from onStart, so runOnUiThread executes this Runnable
      // right away. The dialog closes as soon as Glide has been started, not when the image
      // finishes loading.
      this.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Glide.with(CheckInAdmissionCardActivity.this).load(MyApplication.getInstance().getMyExam().getHeadUrl()).placeholder(R.drawable.nophoto).into(userImage);
          LoadDialogUtils.closeDialog(mDialog);
        }
      });

    } else if (MyApplication.getInstance().getMyExam().getHeadBitmap() != null) {
      this.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Glide.with(CheckInAdmissionCardActivity.this).load(MyApplication.getInstance().getMyExam().getHeadBitmap()).placeholder(R.drawable.nophoto).into(userImage);
          LoadDialogUtils.closeDialog(mDialog);
        }
      });
    } else {
      // The local photo is used only when the file exists. If it does not, userImage is left
      // unchanged and only the dialog is closed.
      if(Tools.fileIsExists(URLUtils.SAVEPATH + "/usbUserPhoto.jpg")){
        final Bitmap currentBitmap =Tools.getNativeImage(URLUtils.SAVEPATH + "/usbUserPhoto.jpg");
        this.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Glide.with(CheckInAdmissionCardActivity.this).load(currentBitmap).placeholder(R.drawable.nophoto).into(userImage);
            LoadDialogUtils.closeDialog(mDialog);
          }
        });
      }else{
        LoadDialogUtils.closeDialog(mDialog);
      }
    }
    nameTextView = findViewById(R.id.admission_card_name);
    nameTextView.setText(MyApplication.getInstance().getMyExam().getIdName());
    // Performance and training exams hide the admission-number row. Any other type shows the
    // exam's ticket number.
    if (examType.equalsIgnoreCase("performance")) {
      findViewById(R.id.admission_card_admission_number_layout).setVisibility(View.GONE);
    } else if (examType.equalsIgnoreCase("training")) {
      findViewById(R.id.admission_card_admission_number_layout).setVisibility(View.GONE);
    } else {
      admissionNumberTextView = findViewById(R.id.admission_card_admission_number);
      admissionNumberTextView.setText(MyApplication.getInstance().getMyExam().getTicketNum());
    }

    idCardTextView = findViewById(R.id.admission_card_id_card);
    idCardTextView.setText(MyApplication.getInstance().getMyExam().getIdCardNo());

    // Only performance and training replace the major label. Other types keep the label text from
    // the layout.
    if (examType.equalsIgnoreCase("performance")) {
      TextView majorLabel = findViewById(R.id.admission_card_major_label);
      majorLabel.setText("参赛组");
    } else if (examType.equalsIgnoreCase("training")) {
      TextView majorLabel = findViewById(R.id.admission_card_major_label);
      majorLabel.setText("考核组");
    }
    majorTextView = findViewById(R.id.admission_card_major);
    majorTextView.setText(MyApplication.getInstance().getMyExam().getSubjectName());

    if (examType.equalsIgnoreCase("performance")) {
      TextView levelLabel = findViewById(R.id.admission_card_level_label);
      levelLabel.setText("参赛项目");
    } else if (examType.equalsIgnoreCase("training")) {
      TextView levelLabel = findViewById(R.id.admission_card_level_label);
      levelLabel.setText("考核科目");
    }
    levelTextView = findViewById(R.id.admission_card_level);
    levelTextView.setText(MyApplication.getInstance().getMyExam().getLevelName());

    RelativeLayout areaLayou = findViewById(R.id.admission_card_area_layout);
    areaLayou.setVisibility(View.GONE);
    if (examType.equalsIgnoreCase("performance")) {
      TextView timeLabel = findViewById(R.id.admission_card_time_label);
      timeLabel.setText("参赛时间");
    } else if (examType.equalsIgnoreCase("training")) {
      TextView timeLabel = findViewById(R.id.admission_card_time_label);
      timeLabel.setText("考核时间");
    }
    timeTextView = findViewById(R.id.admission_card_time);
    // Start and end dates are joined by a separator string that ends in a line break, so the end
    // date appears on a second line.
    timeTextView.setText(MyApplication.getInstance().getMyExam().getExamStartDateVal() + " 至\n" + MyApplication.getInstance().getMyExam().getExamEndDateVal());


    durationTextView = findViewById(R.id.admission_card_duration);
    // A negative minute count is treated as no time limit and hides the duration row. Otherwise
    // the count is shown with a unit suffix, for example 90 becomes "90" plus the suffix.
    if (MyApplication.getInstance().getMyExam().getExamMin() < 0) {//不限时
      RelativeLayout durationLayout = findViewById(R.id.admission_card_duration_layout);
      durationLayout.setVisibility(View.GONE);
      durationTextView.setText("不限时");
    } else {
      durationTextView.setText(MyApplication.getInstance().getMyExam().getExamMin() + "分钟");
    }

    if (MyApplication.getInstance().getMyExam().getShowMemory().equalsIgnoreCase("1")) {//不显示

      RelativeLayout memoryLayout = findViewById(R.id.admission_card_memory_layout);
      memoryLayout.setVisibility(View.GONE);
      memoryTextView = findViewById(R.id.admission_card_memory);
      // checkFreeMemory's result is compared with a megabyte demand and later formatted with "M",
      // so this code treats it as megabytes.
      double checkFreeMemory = Tools.checkFreeMemory();
      // Required space: 30 MB per exam minute
      float demandFree = 30.0F * MyApplication.getInstance().getMyExam().getExamMin();
      // When free space is at or below the demand, the text turns red and isLow is set. For
      // example, 800 free against a 40-minute exam's 1200 gives red text.
      if (checkFreeMemory <= demandFree) {
        memoryTextView.setTextColor(getResources().getColor(R.color.red));
        isLow = true;
      } else {
        isLow = false;
      }
      // Values of 1024 or more are shown in gigabytes with two decimals, and smaller ones in
      // megabytes with one decimal. For example, 1536 gives "1.50G" and 800 gives "800.0M".
      if (checkFreeMemory >= 1024) {
        freeStr = String.format("%.2f", checkFreeMemory / 1024.0) + "G";
      } else {
        freeStr = String.format("%.1f", checkFreeMemory) + "M";
      }
      String demandStr;
      // Same scale as free space. For example, 40 minutes gives 1200, which becomes "1.17G"
      // because 1200/1024 is about 1.17, and 20 minutes gives "600.0M".
      if (demandFree >= 1024) {
        demandStr = String.format("%.2f", demandFree / 1024.0F) + "G";
      } else {
        demandStr = String.format("%.1f", Float.valueOf(demandFree)) + "M";
      }
      // The text reads demand/free, for example "1.17G/800.0M".
      memoryTextView.setText(demandStr + "/" + freeStr);

    } else {
      RelativeLayout memoryLayout = findViewById(R.id.admission_card_memory_layout);
      memoryLayout.setVisibility(View.GONE);
    }
    TextView notMe = findViewById(R.id.notme_button);
    notMe.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showDialog();
      }
    });
    TextView isMe = findViewById(R.id.isme_button);
    if (examType.equalsIgnoreCase("performance")) {
      isMe.setText("信息确认无误");
    } else if (examType.equalsIgnoreCase("training")) {
      isMe.setText("信息确认无误");
    }

    isMe.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(CheckInAdmissionCardActivity.this, CheckInInputActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing CheckInInputActivity
        // instance. finish() then closes this card as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
      }
    });
  }

  /**
   * Builds the single-button notice from one_btn_dialog_layout, with an image taken from the
   * theme's downloadDialogImage attribute. Its only button just dismisses the dialog.
   */
  private void showDialog() {

    View view = LayoutInflater.from(CheckInAdmissionCardActivity.this).inflate(R.layout.one_btn_dialog_layout, null, false);
    AlertDialog.Builder builder = new AlertDialog.Builder(CheckInAdmissionCardActivity.this).setView(view);
    final AlertDialog dialog = builder.create();
    ImageView img = view.findViewById(R.id.dialog_image);
    img.setImageDrawable(Tools.getThemeDrawable(CheckInAdmissionCardActivity.this, R.attr.downloadDialogImage));
    TextView txt = view.findViewById(R.id.alert_Title_text);
    txt.setText("请联系报考老师进行\n账号核对");
    TextView agree = view.findViewById(R.id.btn_agree_high_opion);
    agree.setText("返回");
    agree.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();
      }
    });

    dialog.show();
    // The width is applied after show() so that it takes effect on the created window. Integer
    // math gives 6/7 of the screen, so a 1080-pixel screen gives 1080/7 = 154, then 154*6 = 924
    // pixels.
    dialog.getWindow().setLayout(getResources().getDisplayMetrics().widthPixels / 7 * 6, ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  /**
   * Back button handler: it logs a heartbeat and closes the screen, and the overridden finish()
   * sends one more heartbeat.
   */
  public void backBtnClicked(View view) {
    WebSocketService.sendMessage(WebSocketService.HEART, "AdmissionCardActivity backBtn OnClick", null, -1);
    finish();
  }

  @Override
  public void finish() {
    WebSocketService.sendMessage(WebSocketService.HEART, "AdmissionCardActivity finish", null, -1);
    super.finish();
  }

  @Override
  protected void onPause() {
    WebSocketService.sendMessage(WebSocketService.HEART, "AdmissionCardActivity onPause", null, -1);
    super.onPause();
  }
}
