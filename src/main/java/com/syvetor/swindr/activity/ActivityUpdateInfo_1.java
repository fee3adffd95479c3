/*
 * Lets the user edit one profile's birthday, height, weight, sexuality, drinking and smoking
 * values and send them to the server. onCreate reads the intent's type (default 1) and picks the
 * matching MemberInfo from the application's cached list. It then builds the weight choices and
 * fills each row from that profile. Each row opens a picker whose callback writes both the field
 * and its text view, so the fields match what is shown. Done posts the fields through the male or
 * female update call chosen by type, then reloads the user info, saves it, broadcasts a refresh
 * and closes.
 */
package com.syvetor.swindr.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvetor.swindr.R;
import com.syvetor.swindr.SwindrApplication;
import com.syvetor.swindr.common.Dialog_DanXuan;
import com.syvetor.swindr.model.MemberInfo;
import com.syvetor.swindr.model.UserInfo;
import com.syvetor.swindr.net.ApiClient;
import com.syvetor.swindr.net.BaseCallback;
import com.syvetor.swindr.net.Result;
import com.syvetor.swindr.utils.MarketUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityUpdateInfo_1 extends ActivityBase implements View.OnClickListener {
	
	/**
	 * Profile kind from the intent: 1 selects the male title and update call, 2 the female ones;
	 * any other value leaves the title unset and makes done send nothing.
	 */
	private int type;
	private MemberInfo memberInfo;
	
	private RelativeLayout layout_birthday,layout_height,layout_weight,layout_sexual,layout_drink,layout_smoke;
	private TextView tv_birthday,tv_height,tv_weight,tv_sexual,tv_drink,tv_smoke,tv_done;
	
	/**
	 * Edited values, seeded from memberInfo in setView and sent as they stand by UpdateUserInfo;
	 * birth becomes a yyyy-MM-dd string once the date picker sets it.
	 */
	private String birth;
	private int height;
	private int weight;
	private int sexual;
	private int drink;
	private int smoke;
	/**
	 * Weight choices built in code rather than read from resources; filled by initWeightData and
	 * indexed by setView and the weight dialog.
	 */
	private String[] weightArr;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run before the title is set, because the title depends on type.
		initParam();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_updateinfo_1);
		LinearLayout container = (LinearLayout) findViewById(R.id.layout);
		SetContentLayout(container);
		
		super.showTopLayout(true);
		super.showTitleOrImage(1);
		if (type==1) {
			super.setTopTitle(getResources().getString(R.string.male_profile));
		}else if (type==2) {
			super.setTopTitle(getResources().getString(R.string.female_profile));
		}
		super.SetIsShowLeftButton(true);
		super.SetLeftButtonBG(R.mipmap.btn_back);
		
		super.onCreate(savedInstanceState);
		
		// initView must precede setView, which writes into the text views, and initWeightData must
		// also precede it, because setView indexes weightArr.
		initView();
		initWeightData();
		setView();
	}
	
	private void initParam() {
		type = getIntent().getIntExtra("type", 1);
		List<MemberInfo> tempList = SwindrApplication.getInstance().get_memberInfoList();
		// Scans the whole list without stopping, so if several entries share the type the last one
		// wins; if none match, memberInfo stays null.
		for (int i = 0; i < tempList.size(); i++) {
			MemberInfo model = tempList.get(i);
			if (model.type==type) {
				memberInfo = model;
			}
		}
	}
	
	private void initView() {
		layout_birthday = (RelativeLayout) findViewById(R.id.layout_birthday);
		layout_height = (RelativeLayout) findViewById(R.id.layout_height);
		layout_weight = (RelativeLayout) findViewById(R.id.layout_weight);
		layout_sexual = (RelativeLayout) findViewById(R.id.layout_sexual);
		layout_drink = (RelativeLayout) findViewById(R.id.layout_drink);
		layout_smoke = (RelativeLayout) findViewById(R.id.layout_smoke);
		
		tv_birthday = (TextView) findViewById(R.id.tv_birthday);
		tv_height = (TextView) findViewById(R.id.tv_height);
		tv_weight = (TextView) findViewById(R.id.tv_weight);
		tv_sexual = (TextView) findViewById(R.id.tv_sexual);
		tv_drink = (TextView) findViewById(R.id.tv_drink);
		tv_smoke = (TextView) findViewById(R.id.tv_smoke);
		tv_done = (TextView) findViewById(R.id.tv_done);
		
		layout_birthday.setOnClickListener(this);
		layout_height.setOnClickListener(this);
		layout_weight.setOnClickListener(this);
		layout_sexual.setOnClickListener(this);
		layout_drink.setOnClickListener(this);
		layout_smoke.setOnClickListener(this);
		tv_done.setOnClickListener(this);
	}
	
	private void initWeightData() {
		Vector<String> weightVec = new Vector<String>();
		// Adds 45 entries from 80 to 300 lbs in steps of 5; with the two open-ended entries added
		// at each end the array has 47, so a stored weight of 1 shows "80- lbs" and 2 shows "80
		// lbs".
		for (int i = 80; i <= 300; i=i+5) {
			weightVec.add(i+" lbs");
		}
		weightVec.add(0, "80- lbs");
		weightVec.add("300+ lbs");
		
		weightArr = new String[weightVec.size()] ;
		for (int i = 0; i < weightVec.size(); i++) {
			weightArr[i] = weightVec.get(i);
		}
	}
	
	private void setView() {
		// Copying birth means done resends the existing date if the user never opens the picker.
		birth = memberInfo.birth;
		tv_birthday.setText(memberInfo.birth);
		
		// stored values are 1-based indexes into the choice arrays, 0 means unset
		height = memberInfo.height;
		if (height==0) {
			tv_height.setText("-");
		}else {
			tv_height.setText(getResources().getStringArray(R.array.height_content)[height-1]);
		}
		
		weight = memberInfo.weight;
		if (weight==0) {
			tv_weight.setText("-");
		}else {
			// Weight indexes the array built in initWeightData, not a resource array like the
			// other rows.
			tv_weight.setText(weightArr[weight-1]);
		}

		sexual = memberInfo.sexuality;
		if (sexual==0) {
			tv_sexual.setText("-");
		}else {
			tv_sexual.setText(getResources().getStringArray(R.array.sexual_orientation_content)[sexual-1]);
		}
		
		drink = memberInfo.drinking;
		if (drink==0) {
			tv_drink.setText("-");
		}else {
			tv_drink.setText(getResources().getStringArray(R.array.drink_content)[drink-1]);
		}
		
		smoke = memberInfo.smoking;
		if (smoke==0) {
			tv_smoke.setText("-");
		}else {
			tv_smoke.setText(getResources().getStringArray(R.array.smoke_content)[smoke-1]);
		}
	}
	
	@Override
	public void onClick(View v) {
		
		Dialog_DanXuan.Builder builder;
		
		if (v==layout_birthday) {
			Calendar calendar = Calendar.getInstance();

	        // latest selectable birth date is 18 years ago
	        calendar.add(Calendar.YEAR, -18);
	        
	        // calendar only bounds the latest date; the dialog opens on dateAndTime, which is
	        // today at first and the last picked date afterwards.
	        DatePickerDialog dateDlg = new DatePickerDialog(ActivityUpdateInfo_1.this, d_male,
	                dateAndTime.get(Calendar.YEAR), dateAndTime.get(Calendar.MONTH),
	                dateAndTime.get(Calendar.DAY_OF_MONTH));
	        dateDlg.getDatePicker().setMaxDate(calendar.getTimeInMillis());
	        dateDlg.show();
		}else if (v==layout_height) {
			String[] heightArr = getResources().getStringArray(R.array.height_content);
			builder = new Dialog_DanXuan.Builder(ActivityUpdateInfo_1.this, heightArr);
			builder.setCannel(true);
			builder.setChoiseButton(new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Stores the dialog's chosen index as the value sent on done and shows the
					// chosen text right away; the weight, sexuality, drinking and smoking dialogs
					// below work the same way.
					height = builder.getChoiseIndex();
					tv_height.setText(builder.getChoiseContent());
					dialog.dismiss();
				}
			});
			builder.create().show();
		}else if (v==layout_weight) {
			builder = new Dialog_DanXuan.Builder(ActivityUpdateInfo_1.this, weightArr);
			builder.setCannel(true);
			builder.setChoiseButton(new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					weight = builder.getChoiseIndex();
					tv_weight.setText(builder.getChoiseContent());
					dialog.dismiss();
				}
			});
			builder.create().show();
		}else if (v==layout_sexual) {
			String[] sexualArr = getResources().getStringArray(R.array.sexual_orientation_content);
			builder = new Dialog_DanXuan.Builder(ActivityUpdateInfo_1.this, sexualArr);
			builder.setCannel(true);
			builder.setChoiseButton(new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sexual = builder.getChoiseIndex();
					tv_sexual.setText(builder.getChoiseContent());
					dialog.dismiss();
				}
			});
			builder.create().show();
		}else if (v==layout_drink) {
			String[] drinkArr = getResources().getStringArray(R.array.drink_content);
			builder = new Dialog_DanXuan.Builder(ActivityUpdateInfo_1.this, drinkArr);
			builder.setCannel(true);
			builder.setChoiseButton(new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					drink = builder.getChoiseIndex();
					tv_drink.setText(builder.getChoiseContent());
					dialog.dismiss();
				}
			});
			builder.create().show();
		}else if (v==layout_smoke) {
			String[] smokeArr = getResources().getStringArray(R.array.smoke_content);
			builder = new Dialog_DanXuan.Builder(ActivityUpdateInfo_1.this, smokeArr);
			builder.setCannel(true);
			builder.setChoiseButton(new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					smoke = builder.getChoiseIndex();
					tv_smoke.setText(builder.getChoiseContent());
					dialog.dismiss();
				}
			});
			builder.create().show();
		}else if (v==tv_done) {
			UpdateUserInfo();
		}
	}
	
	/**
	 * State shared with the date picker: fmtDate produces the birth string sent to the server, and
	 * dateAndTime keeps the last picked date so the picker reopens on it.
	 */
	DateFormat fmtDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
	Calendar dateAndTime = Calendar.getInstance(Locale.ENGLISH);
    DatePickerDialog.OnDateSetListener d_male = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
            // DatePicker and Calendar both count months from 0, so picking year 1990, month 0 and
            // day 5 formats as "1990-01-05".
            dateAndTime.set(Calendar.YEAR, year);
            dateAndTime.set(Calendar.MONTH, monthOfYear);
            dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            birth = fmtDate.format(dateAndTime.getTime());
            tv_birthday.setText(birth);
        }
    };
    
    private void UpdateUserInfo() {
		if (dialog_loading!=null) {
			dialog_loading.create().show();
		}
		if (type==1) {
			ApiClient.getApiService().updateMale(token,birth, height, weight, sexual, drink, smoke)
			.enqueue(new BaseCallback<Void>() {
				
				@Override
				protected void onSuccess(Call<Result<Void>> call, Void data) {
					if (dialog_loading!=null) {
						dialog_loading.DialogStop();
					}
					// The loading dialog is stopped before the reload starts, so the profile fetch
					// runs without it.
					GetUserInfo();
				}
				
				@Override
				protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
					if (dialog_loading!=null) {
						dialog_loading.DialogStop();
					}
					// Leaves the failure to BaseCallback's default handling; the screen stays open
					// with the edits kept.
					super.onFail(call, t, response);
				}
			});
		}else if (type==2) {
			ApiClient.getApiService().updateFemale(token,birth, height, weight, sexual, drink, smoke)
			.enqueue(new BaseCallback<Void>() {
				
				@Override
				protected void onSuccess(Call<Result<Void>> call, Void data) {
					if (dialog_loading!=null) {
						dialog_loading.DialogStop();
					}
					GetUserInfo();
				}
				
				@Override
				protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
					if (dialog_loading!=null) {
						dialog_loading.DialogStop();
					}
					super.onFail(call, t, response);
				}
			});
		}
    }
    
    private void GetUserInfo() {
    	// On success, caches the fetched user info in preferences and in the application, and
    	// broadcasts the refresh action for other screens to react to. It then closes this screen;
    	// on failure the screen stays open.
    	ApiClient.getApiService().getUserInfo(token,1).enqueue(new BaseCallback<UserInfo>() {
			@Override
			protected void onSuccess(Call<Result<UserInfo>> call, UserInfo data) {
				UserInfo userInfo = data;
				MarketUtils.SaveUserInfo(sp, userInfo);
				SwindrApplication.getInstance().set_commentInfo(userInfo.comments);
				Intent intent = new Intent();
				intent.setAction("com.syvetor.swindr.refreshuserinfo");
				sendBroadcast(intent);
				finish();
			}

			@Override
			protected void onFail(Call<Result<UserInfo>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfo>> response) {
				super.onFail(call, t, response);
			}
		});
    }
	
	@Override
	public void TopLeftButtonClick() {
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning true consumes the back key, so the base class never handles it.
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
