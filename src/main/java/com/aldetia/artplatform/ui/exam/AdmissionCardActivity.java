/*
 * Shows the candidate's personal information for the exam held by MyApplication, and lets the
 * candidate either confirm it or be told to contact the teacher. onStart rebuilds the screen
 * through initView each time the activity becomes visible, and each lifecycle step sends a HEART
 * message through WebSocketService. initView picks a photo source and relabels rows by the
 * selected exam type ("performance", "training" or other). It also compares free storage with an
 * estimate for the exam, and hides both buttons once the confirmation file for this paper and exam
 * exists.
 */
package com.aldetia.artplatform.ui.exam;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.MyApplication;
import com.aldetia.artplatform.ui.utils.BaseActivity;
import com.aldetia.artplatform.ui.utils.LoadDialogUtils;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.URLUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

/**
 *
 * 准考证
 *
 */
public class AdmissionCardActivity extends BaseActivity {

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
	 * Loading dialog created on each initView call and closed in whichever photo branch runs.
	 */
	private Dialog mDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admission_card);
		// Views are not bound here; onStart fills them through initView.
		WebSocketService.sendMessage(WebSocketService.HEART, "AdmissionCardActivity onCreate",null,-1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		WebSocketService.sendMessage(WebSocketService.HEART, "AdmissionCardActivity onStart",null,-1);
		Tools.getPersistentObject();
		this.initView();
	}
	@Override
	protected void onResume() {
		WebSocketService.sendMessage(WebSocketService.HEART, "AdmissionCardActivity onResume",null,-1);
		Tools.checkTokenExpiry(AdmissionCardActivity.this);
		super.onResume();
	}
	/**
	 * Set true when free storage is at or below the exam's estimated need, and false otherwise.
	 */
	private boolean isLow = false;
	/**
	 * Text colors captured from the memory view before it is ever turned red, so a later initView
	 * can restore them.
	 */
	private ColorStateList memoryDefaultColors;
	private String freeStr = "";
	public void initView() {
		mDialog = LoadDialogUtils.createLoadingDialog(this, "");
		mDialog.setCancelable(false);
		userImage = (ImageView)findViewById(R.id.admission_card_image);
		getIntent();
		String type = Tools.getSelectExamType(this);
		TextView labelTextView = (TextView)findViewById(R.id.admission_card_label);
		labelTextView.setText("个人信息查看");

		// Photo sources are tried in order: a non-blank head URL, then an in-memory head bitmap,
		// then usbUserPhoto.jpg under URLUtils.SAVEPATH. If none is available, the dialog is just
		// closed.
		if(null != MyApplication.getInstance().getMyExam().getHeadUrl()&& !MyApplication.getInstance().getMyExam().getHeadUrl().trim().equalsIgnoreCase("")&&!MyApplication.getInstance().getMyExam().getHeadUrl().trim().isEmpty()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Glide.with(AdmissionCardActivity.this).load(MyApplication.getInstance().getMyExam().getHeadUrl()).placeholder(R.drawable.nophoto).into(userImage);

					LoadDialogUtils.closeDialog(mDialog);
				}
			});

		}else if(MyApplication.getInstance().getMyExam().getHeadBitmap()!=null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Glide.with(AdmissionCardActivity.this).load(MyApplication.getInstance().getMyExam().getHeadBitmap()).placeholder(R.drawable.nophoto).into(userImage);
					LoadDialogUtils.closeDialog(mDialog);
				}
			});

		}else if(Tools.fileIsExists(URLUtils.SAVEPATH+"/usbUserPhoto.jpg")){
			// The image is decoded here, before the Runnable is posted, so the posted task only
			// hands the bitmap to Glide.
			final Bitmap currentBitmap = Tools.getNativeImage(URLUtils.SAVEPATH+"/usbUserPhoto.jpg");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Glide.with(AdmissionCardActivity.this).load(currentBitmap).placeholder(R.drawable.nophoto).into(userImage);
					LoadDialogUtils.closeDialog(mDialog);
				}
			});

		}else {
			LoadDialogUtils.closeDialog(mDialog);
		}
		nameTextView = (TextView)findViewById(R.id.admission_card_name);
		nameTextView.setText(MyApplication.getInstance().getMyExam().getIdName());
		// Performance and training exams have no admission number, so that row is hidden; other
		// types show the ticket number.
		if(type.equalsIgnoreCase("performance")) {
			View admissionNumberLayout = findViewById(R.id.admission_card_admission_number_layout);
			admissionNumberLayout.setVisibility(View.GONE);
		}else if(type.equalsIgnoreCase("training")) {
			View admissionNumberLayout = findViewById(R.id.admission_card_admission_number_layout);
			admissionNumberLayout.setVisibility(View.GONE);
		}else {
			admissionNumberTextView = (TextView)findViewById(R.id.admission_card_admission_number);
			admissionNumberTextView.setText(MyApplication.getInstance().getMyExam().getTicketNum());
		}

		idCardTextView = (TextView)findViewById(R.id.admission_card_id_card);
		idCardTextView.setText(MyApplication.getInstance().getMyExam().getIdCardNo());
		if(type.equalsIgnoreCase("performance")) {
			TextView majorLabel = (TextView)findViewById(R.id.admission_card_major_label);
			majorLabel.setText("参赛组");
		}else if(type.equalsIgnoreCase("training")) {
			TextView majorLabel = (TextView)findViewById(R.id.admission_card_major_label);
			majorLabel.setText("考核组");
		}

		majorTextView = (TextView)findViewById(R.id.admission_card_major);
		majorTextView.setText(MyApplication.getInstance().getMyExam().getSubjectName());
		if(type.equalsIgnoreCase("performance")) {
			TextView levelLabel = (TextView)findViewById(R.id.admission_card_level_label);
			levelLabel.setText("参赛项目");
		}else if(type.equalsIgnoreCase("training")) {
			TextView levelLabel = (TextView)findViewById(R.id.admission_card_level_label);
			levelLabel.setText("考核科目");
		}

		levelTextView = (TextView)findViewById(R.id.admission_card_level);
		levelTextView.setText(MyApplication.getInstance().getMyExam().getLevelName());
		RelativeLayout areaLayout = (RelativeLayout)findViewById(R.id.admission_card_area_layout);
		// The area row is hidden for every exam type.
		areaLayout.setVisibility(View.GONE);
		if(type.equalsIgnoreCase("performance")) {
			TextView timeLabel = (TextView)findViewById(R.id.admission_card_time_label);
			timeLabel.setText("参赛时间");
		}else if(type.equalsIgnoreCase("training")) {
			TextView timeLabel = (TextView)findViewById(R.id.admission_card_time_label);
			timeLabel.setText("考核时间");
		}
		timeTextView = (TextView)findViewById(R.id.admission_card_time);
		timeTextView.setText(MyApplication.getInstance().getMyExam().getExamStartDateVal()+" 至\n"+MyApplication.getInstance().getMyExam().getExamEndDateVal());
		durationTextView = (TextView)findViewById(R.id.admission_card_duration);
		// A negative exam length means no time limit: the duration row is hidden, though its text
		// is still set to the unlimited label.
		if(MyApplication.getInstance().getMyExam().getExamMin()<0) {
			RelativeLayout durationLayout = (RelativeLayout)findViewById(R.id.admission_card_duration_layout);
			durationLayout.setVisibility(View.GONE);
			durationTextView.setText("不限时");
		}else {
			durationTextView.setText(MyApplication.getInstance().getMyExam().getExamMin()+"分钟");
		}
		// The memory row appears only when the exam's showMemory value is "1".
		if(MyApplication.getInstance().getMyExam().getShowMemory().equalsIgnoreCase("1")) {
			RelativeLayout memoryLayout = (RelativeLayout)findViewById(R.id.admission_card_memory_layout);
			memoryLayout.setVisibility(View.VISIBLE);
			memoryTextView = (TextView)findViewById(R.id.admission_card_memory);
			//单位为M
			double freeSpace = Tools.checkFreeMemory();
			// The estimated storage need is 30 MB per exam minute, compared with free space in MB
			// from Tools.checkFreeMemory. For a 60-minute exam the need is 1800 M; with 1500 M
			// free, the text turns red and reads 1.76G/1.46G.
			float examMemory = MyApplication.getInstance().getMyExam().getExamMin()*30.0F;
			if(memoryDefaultColors == null) {
				memoryDefaultColors = memoryTextView.getTextColors();
			}
			if(freeSpace<=examMemory) {//剩余空间不足考试所需空间时标红
				memoryTextView.setTextColor(getResources().getColor(R.color.red));
				isLow = true;
			}else {
				memoryTextView.setTextColor(memoryDefaultColors);
				isLow = false;
			}
			// Values of 1024 M or more are shown in G with two decimals, and smaller ones in M
			// with one decimal; for example, 800 M shows as 800.0M.
			if(freeSpace>=1024) {//达到1024M时以G显示
				freeStr = String.format("%.2f", freeSpace/1024)+"G";
			}else {
				freeStr = String.format("%.1f", freeSpace)+"M";
			}
			String examStr = "";
			if(examMemory>=1024) {//达到1024M时以G显示
				examStr = String.format("%.2f", examMemory/1024)+"G";
			}else {
				examStr = String.format("%.1f", examMemory)+"M";
			}
			// Displayed as need/free.
			memoryTextView.setText(examStr+"/"+freeStr);
		}else {
			RelativeLayout memoryLayout = (RelativeLayout)findViewById(R.id.admission_card_memory_layout);
			memoryLayout.setVisibility(View.GONE);
		}

		TextView notMeButton = (TextView)findViewById(R.id.notme_button);
		notMeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDialog();
			}
		});
		TextView isMeButton = (TextView)findViewById(R.id.isme_button);
		// Only performance and training exams override the button's layout text.
		if(type.equalsIgnoreCase("performance")) {
			isMeButton.setText("信息确认无误");
		}else if(type.equalsIgnoreCase("training")) {
			isMeButton.setText("信息确认无误");
		}
		isMeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {


				// Finishes the screen, then writes an empty file named paperId_id. The check below
				// hides both buttons when paperId_id.txt exists under URLUtils.SAVEPATH.
				AdmissionCardActivity.this.backBtnClicked(view);
				Tools.writeFileData(AdmissionCardActivity.this, MyApplication.getInstance().getMyExam().getPaperId()+"_"+MyApplication.getInstance().getMyExam().getId(), "");
			}
		});

		//已确认过信息则隐藏按钮
		if(Tools.fileIsExists(URLUtils.SAVEPATH+"/"+MyApplication.getInstance().getMyExam().getPaperId()+"_"+MyApplication.getInstance().getMyExam().getId()+".txt")) {
			notMeButton.setVisibility(View.INVISIBLE);
			isMeButton.setVisibility(View.INVISIBLE);
		}
	}

	//显示对话框
	private void showDialog() {
		// Shown for the not-me button as a one-button dialog whose only action dismisses it.
		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.one_btn_dialog_layout, null, false);
		final AlertDialog alertDialog = new AlertDialog.Builder(this).setView(layout).create();
		ImageView iv = (ImageView) layout.findViewById(R.id.dialog_image);
		Drawable drawable = Tools.getThemeDrawable(this,R.attr.downloadDialogImage);
		iv.setImageDrawable(drawable);
		TextView titleText = (TextView) layout.findViewById(R.id.alert_Title_text);
		titleText.setText("请联系报考老师进行\n账号核对");
		TextView buttonText = (TextView) layout.findViewById(R.id.btn_agree_high_opion);
		buttonText.setText("返回");
		buttonText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				alertDialog.dismiss();
			}
		});
		alertDialog.show();
		// The width is six sevenths of the screen, with the integer division done first: 1080 px
		// gives 1080/7 = 154, times 6 = 924. The value -2 is WRAP_CONTENT height. It is set after
		// show() so it applies to the shown window.
		alertDialog.getWindow().setLayout(getResources().getDisplayMetrics().widthPixels / 7 * 6, -2);
	}
	/**
	 * Also used by the confirm button; it sends a HEART message before finishing.
	 */
	public void backBtnClicked(View v) {
		WebSocketService.sendMessage(WebSocketService.HEART, "AdmissionCardActivity backBtn OnClick",null,-1);
		this.finish();
	}
	@Override
	public void finish() {
		// Every finish, whether from either button or elsewhere, is reported as a HEART message
		// before the activity closes.
		WebSocketService.sendMessage(WebSocketService.HEART, "AdmissionCardActivity finish",null,-1);
		super.finish();

	}
	@Override
	protected void onPause() {
		WebSocketService.sendMessage(WebSocketService.HEART, "AdmissionCardActivity onPause",null,-1);
		super.onPause();
	}

}
