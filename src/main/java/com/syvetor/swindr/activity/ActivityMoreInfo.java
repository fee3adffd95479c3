/*
 * Runs a five-page profile wizard and uploads all the answers in one request. Pages 1 and 2
 * collect the user's own details for the male and female profile, page 3 the match preferences,
 * page 4 the photos and page 5 three free-text answers. The stored gender decides whether page 1,
 * page 2 or both come first. Answers land in fields shared by the click handler, the picker
 * dialogs, a broadcast receiver fed by two popups, and the photo grid adapter. Submitting calls
 * updateUserDetails, then getUserInfo, saves that profile and opens ActivityMain.
 */
package com.syvetor.swindr.activity;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.swindr.R;
import com.syvetor.swindr.common.Dialog_DanXuan;
import com.syvetor.swindr.common.MyGridView1;
import com.syvetor.swindr.common.PopWindow_ChoiseAgeRange;
import com.syvetor.swindr.common.PopWindow_ChoiseLiketomeet;
import com.syvetor.swindr.imagepicker.MultiImageSelectorActivity;
import com.syvetor.swindr.model.PhotoInfo;
import com.syvetor.swindr.model.UserInfo;
import com.syvetor.swindr.net.ApiClient;
import com.syvetor.swindr.net.BaseCallback;
import com.syvetor.swindr.net.Result;
import com.syvetor.swindr.utils.MarketUtils;
import com.syvetor.swindr.utils.RotateTransformation;
import com.bumptech.glide.Glide;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The step field holds the page shown, from 1 to 5, and PageChangeBack reads it. Each tv_stepN
 * click checks its own page before moving forward, so a later page is only reached with the
 * earlier answers filled in.
 */
public class ActivityMoreInfo extends ActivityBase implements OnClickListener {

	/**
	 * Page 1 views: six male profile rows, each opening a picker, and tv_step1, which checks the
	 * page and moves on.
	 */
	private LinearLayout layout_step1;
	private RelativeLayout layout_birthday_male, layout_height_male,
			layout_weight_male, layout_sexual_male, layout_drink_male,
			layout_smoke_male;
	private TextView tv_step1, tv_birthday_male, tv_height_male,
			tv_weight_male, tv_sexual_male, tv_drink_male, tv_smoke_male;

	/**
	 * Page 2 views, the female counterpart of page 1. tv_step2 always leads to page 3.
	 */
	private LinearLayout layout_step2;
	private RelativeLayout layout_birthday_female, layout_height_female,
			layout_weight_female, layout_sexual_female, layout_drink_female,
			layout_smoke_female;
	private TextView tv_step2, tv_birthday_female, tv_height_female,
			tv_weight_female, tv_sexual_female, tv_drink_female,
			tv_smoke_female;

	/**
	 * Page 3 views: the like-to-meet row, the age range row (layout_interested_in with tv_min and
	 * tv_max), and the drink and smoke preference rows.
	 */
	private LinearLayout layout_step3;
	private RelativeLayout layout_like_to_meet, layout_like_drink,
			layout_like_smoke;
	private TextView tv_like_to_meet, tv_like_drink, tv_like_smoke,
			tv_max, tv_min;
	private LinearLayout layout_interested_in;
	private TextView tv_step3;

	/**
	 * Page 4 views: a six-tile photo grid driven by ImagePublishAdapter, and tv_step4, which is
	 * disabled while the image picker is open.
	 */
	private LinearLayout layout_step4;
	private MyGridView1 gridview_picture;
	private ImagePublishAdapter myadapter;
	private TextView tv_step4;

	/**
	 * Page 5 views: three text fields, all required, and tv_step5, which submits.
	 */
	private LinearLayout layout_step5;
	private EditText et_short_tag, et_describe, et_looking_for;
	private TextView tv_step5;

	/**
	 * Weight labels built by initWeightData and shared by the male and female weight dialogs.
	 */
	private String[] weightArr;
	/**
	 * Each answer stores the index returned by Dialog_DanXuan.Builder.getChoiseIndex, and the page
	 * checks treat 0 as not chosen. gender comes from preferences in onCreate: 1 walks pages 1 and
	 * 3, 2 walks pages 2 and 3, 3 walks pages 1, 2 and 3.
	 */
	private int height_male, height_female, weight_male, weight_female,
			sexual_male, sexual_female, drink_male, drink_female, smoke_male,
			smoke_female, like_drink, like_smoke, gender;

	/**
	 * Request code for the image picker. onActivityResult matches it for both the OK result and
	 * the cancel result.
	 */
	private static final int REQUEST_IMAGE = 2;
	/**
	 * Screen width in pixels, read in onCreate. The adapter uses it to size the tiles.
	 */
	private int ScreenWidth;
	/**
	 * Birth dates in yyyy-MM-dd form, written by d_male and d_female. They are null until a date
	 * is picked, and a null or empty value blocks its page.
	 */
	private String birth_male, birth_female;
	/**
	 * Request code matched in onRequestPermissionsResult to resume opening the picker.
	 */
	private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
	private int step = 1;
	/**
	 * Holds one character per entry of R.array.like_to_meet_content, where '1' marks a chosen
	 * entry. The default "000" and the empty string are both rejected by the page 3 check.
	 */
	private String like_to_meet = "000";
	/**
	 * Default age range shown on page 3. The receiver also uses these same numbers as fallbacks.
	 */
	private int min_age = 18, max_age = 59;

	/**
	 * Paths returned by the picker. This list decides which grid taps open the picker, gates
	 * tv_step4, and is sent back as default_list.
	 */
	private ArrayList<String> pictureVec;
	private Vector<PhotoInfo> pictureInfoVec;// 存放path和degree

	/**
	 * Base64 photo payloads, filled at submit time in the order of pictureInfoVec. Any slot
	 * without a photo is sent as it stands, which is "" at first.
	 */
	private String photo_1 = "", photo_2 = "", photo_3 = "", photo_4 = "",
			photo_5 = "", photo_6 = "";
	/**
	 * Trimmed page 5 texts, read and checked only when tv_step5 is clicked.
	 */
	private String short_tag, describe, looking_for;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Android only accepts a window feature request before content is set, so this call must
		// come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_moreinfo);

		LinearLayout container = (LinearLayout) findViewById(R.id.layout);
		SetContentLayout(container);
		super.showTopLayout(true);
		super.showTitleOrImage(1);
		super.SetIsShowLeftButton(true);

		super.onCreate(savedInstanceState);

		// The receiver is registered with a permission, so only senders that hold it can deliver.
		// It is paired with unregisterReceiver in onDestroy.
		myReceiver = new MyBroadcastReciver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.syvetor.swindr.choiseagerange");
		intentFilter.addAction("com.syvetor.swindr.choiseliketomeet");
		registerReceiver(myReceiver, intentFilter, "com.syvetor.swindr.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);

		pictureVec = new ArrayList<String>();
		pictureInfoVec = new Vector<PhotoInfo>();

		// ScreenWidth must be read before initView, because the adapter constructor called there
		// computes the tile size from it. With ScreenWidth still 0, tempH would come out negative.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		ScreenWidth = wm.getDefaultDisplay().getWidth();

		// initView must run first. setView_interested_in writes to tv_min and tv_max, which only
		// initView binds.
		initView();
		initWeightData();
		setView_interested_in();

		// 由gender控制显示哪一个
		gender = sp.getInt("gender", 1);
		// A missing gender key defaults to 1. step stays 1 even when gender 2 shows the female
		// page, so back does nothing there until page 3 is reached.
		if (gender == 1 || gender == 3) {
			layout_step1.setVisibility(View.VISIBLE);
			super.ShowTopTitle(getResources().getString(R.string.male_profile));
		} else if (gender == 2) {
			layout_step2.setVisibility(View.VISIBLE);
			super.ShowTopTitle(getResources().getString(R.string.female_profile));
		}
	}

	@Override
	protected void onDestroy() {
		// Undoes the registerReceiver in onCreate. The receiver touches this activity's views, so
		// it must not outlive them.
		unregisterReceiver(myReceiver);
		super.onDestroy();
	}

	/**
	 * Binds the views of all five pages and sends their clicks to onClick. Pages are bound even
	 * while hidden, because later steps only toggle visibility.
	 */
	private void initView() {
		layout_step1 = (LinearLayout) findViewById(R.id.layout_step1);
		layout_birthday_male = (RelativeLayout) findViewById(R.id.layout_birthday_male);
		layout_height_male = (RelativeLayout) findViewById(R.id.layout_height_male);
		layout_weight_male = (RelativeLayout) findViewById(R.id.layout_weight_male);
		layout_sexual_male = (RelativeLayout) findViewById(R.id.layout_sexual_male);
		layout_drink_male = (RelativeLayout) findViewById(R.id.layout_drink_male);
		layout_smoke_male = (RelativeLayout) findViewById(R.id.layout_smoke_male);

		tv_birthday_male = (TextView) findViewById(R.id.tv_birthday_male);
		tv_height_male = (TextView) findViewById(R.id.tv_height_male);
		tv_weight_male = (TextView) findViewById(R.id.tv_weight_male);
		tv_sexual_male = (TextView) findViewById(R.id.tv_sexual_male);
		tv_drink_male = (TextView) findViewById(R.id.tv_drink_male);
		tv_smoke_male = (TextView) findViewById(R.id.tv_smoke_male);
		tv_step1 = (TextView) findViewById(R.id.tv_step1);

		layout_birthday_male.setOnClickListener(this);
		layout_height_male.setOnClickListener(this);
		layout_weight_male.setOnClickListener(this);
		layout_sexual_male.setOnClickListener(this);
		layout_drink_male.setOnClickListener(this);
		layout_smoke_male.setOnClickListener(this);
		tv_step1.setOnClickListener(this);

		// step2
		layout_step2 = (LinearLayout) findViewById(R.id.layout_step2);
		layout_birthday_female = (RelativeLayout) findViewById(R.id.layout_birthday_female);
		layout_height_female = (RelativeLayout) findViewById(R.id.layout_height_female);
		layout_weight_female = (RelativeLayout) findViewById(R.id.layout_weight_female);
		layout_sexual_female = (RelativeLayout) findViewById(R.id.layout_sexual_female);
		layout_drink_female = (RelativeLayout) findViewById(R.id.layout_drink_female);
		layout_smoke_female = (RelativeLayout) findViewById(R.id.layout_smoke_female);

		tv_birthday_female = (TextView) findViewById(R.id.tv_birthday_female);
		tv_height_female = (TextView) findViewById(R.id.tv_height_female);
		tv_weight_female = (TextView) findViewById(R.id.tv_weight_female);
		tv_sexual_female = (TextView) findViewById(R.id.tv_sexual_female);
		tv_drink_female = (TextView) findViewById(R.id.tv_drink_female);
		tv_smoke_female = (TextView) findViewById(R.id.tv_smoke_female);
		tv_step2 = (TextView) findViewById(R.id.tv_step2);

		layout_birthday_female.setOnClickListener(this);
		layout_height_female.setOnClickListener(this);
		layout_weight_female.setOnClickListener(this);
		layout_sexual_female.setOnClickListener(this);
		layout_drink_female.setOnClickListener(this);
		layout_smoke_female.setOnClickListener(this);
		tv_step2.setOnClickListener(this);

		// step3
		layout_step3 = (LinearLayout) findViewById(R.id.layout_step3);
		layout_like_to_meet = (RelativeLayout) findViewById(R.id.layout_like_to_meet);
		tv_like_to_meet = (TextView) findViewById(R.id.tv_like_to_meet);
		layout_interested_in = (LinearLayout) findViewById(R.id.layout_interested_in);
		tv_min = (TextView) findViewById(R.id.tv_min);
		tv_max = (TextView) findViewById(R.id.tv_max);
		layout_like_drink = (RelativeLayout) findViewById(R.id.layout_like_drink);
		layout_like_smoke = (RelativeLayout) findViewById(R.id.layout_like_smoke);
		tv_like_drink = (TextView) findViewById(R.id.tv_like_drink);
		tv_like_smoke = (TextView) findViewById(R.id.tv_like_smoke);
		tv_step3 = (TextView) findViewById(R.id.tv_step3);
		layout_like_to_meet.setOnClickListener(this);
		layout_interested_in.setOnClickListener(this);
		layout_like_drink.setOnClickListener(this);
		layout_like_smoke.setOnClickListener(this);
		tv_step3.setOnClickListener(this);

		// step4
		layout_step4 = (LinearLayout) findViewById(R.id.layout_step4);
		gridview_picture = (MyGridView1) findViewById(R.id.gridview_picture);
		tv_step4 = (TextView) findViewById(R.id.tv_step4);
		// The adapter always shows six tiles and reads pictureInfoVec for their contents.
		myadapter = new ImagePublishAdapter(this);// 实例化数据适配器
		gridview_picture.setAdapter(myadapter);// 设置数据适配器
		gridview_picture.setOnItemClickListener(new OnItemClickListener() {

			@RequiresApi(api = Build.VERSION_CODES.M)
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, long id) {
				// Any tile at or past the number of picked paths is an add slot and opens the
				// picker. Taps on filled tiles do nothing here, because their delete and rotate
				// buttons handle them.
				if (position >= pictureVec.size()) {
					openImagePicker();
				}
			}
		});
		// tv_step4 is disabled when the image picker is launched. It is enabled again on any
		// layout change of the grid, or when the picker is left without a choice.
		gridview_picture.addOnLayoutChangeListener(new OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				tv_step4.setEnabled(true);
			}
		});
		tv_step4.setOnClickListener(this);

		// step5
		layout_step5 = (LinearLayout) findViewById(R.id.layout_step5);
		et_short_tag = (EditText) findViewById(R.id.et_short_tag);
		et_describe = (EditText) findViewById(R.id.et_describe);
		et_looking_for = (EditText) findViewById(R.id.et_looking_for);
		tv_step5 = (TextView) findViewById(R.id.tv_step5);
		tv_step5.setOnClickListener(this);
	}

	/**
	 * Builds 45 labels from 80 to 300 in steps of 5, then puts "80- lbs" in front and "300+ lbs"
	 * at the end, for 47 entries. Array index 1 is therefore "80 lbs" and index 46 is "300+ lbs".
	 */
	private void initWeightData() {
		Vector<String> weightVec = new Vector<String>();
		int i;
		for (i = 80; i <= 300; i += 5) {
			weightVec.add(i + " lbs");
		}
		weightVec.add(0, "80- lbs");
		weightVec.add("300+ lbs");
		weightArr = new String[weightVec.size()];
		for (i = 0; i < weightVec.size(); i++) {
			weightArr[i] = weightVec.get(i);
		}
	}

	/**
	 * Writes the current age range to page 3. It runs once at start and again after each age-range
	 * broadcast.
	 */
	private void setView_interested_in() {
		tv_min.setText(min_age + "");
		tv_max.setText(max_age + "");
	}

	/**
	 * On Android M and later, a missing read-storage grant triggers a request and returns at once.
	 * The picker is then opened from onRequestPermissionsResult if the grant comes. tv_step4 is
	 * disabled first so page 4 cannot be left while the picker is open. The current paths are sent
	 * as default_list so they appear preselected.
	 */
	@RequiresApi(api = Build.VERSION_CODES.M)
	private void openImagePicker() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int hasReadStoragePermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
			if (hasReadStoragePermission != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(
						new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
						REQUEST_CODE_ASK_PERMISSIONS);
				return;
			} else {
				tv_step4.setEnabled(false);
				Intent intent = new Intent(ActivityMoreInfo.this,
						MultiImageSelectorActivity.class);
				if (pictureVec != null && pictureVec.size() > 0) {
					intent.putExtra("default_list", pictureVec); // 默认选择的数据
				}
				startActivityForResult(intent, REQUEST_IMAGE);
			}
		} else {
			// Below Android M the permission is granted at install time, so the picker opens
			// directly.
			tv_step4.setEnabled(false);
			Intent intent = new Intent(ActivityMoreInfo.this,
					MultiImageSelectorActivity.class);
			if (pictureVec != null && pictureVec.size() > 0) {
				intent.putExtra("default_list", pictureVec); // 默认选择的数据
			}
			startActivityForResult(intent, REQUEST_IMAGE);
		}
	}

	/**
	 * Shows the loading dialog, then sends every answer with the token. It also sends
	 * pictureInfoVec.size() as the photo count and the six base64 slots. Both callbacks stop the
	 * dialog and make tv_step5 clickable again, undoing the lock set in onClick. Only success
	 * moves on to GetUserInfo.
	 */
	private void UpdateUserDetails() {
		if (dialog_loading != null) {
			dialog_loading.create().show();// 显示进度提示
		}

		ApiClient
				.getApiService()
				.updateUserDetails(token, birth_male, height_male, weight_male,
						sexual_male, drink_male, smoke_male, birth_female,
						height_female, weight_female, sexual_female,
						drink_female, smoke_female, like_to_meet, min_age,
						max_age, like_drink, like_smoke, describe, short_tag,
						looking_for, pictureInfoVec.size(), photo_1, photo_2,
						photo_3, photo_4, photo_5, photo_6)
				.enqueue(new BaseCallback<Void>() {
					@Override
					protected void onSuccess(Call<Result<Void>> call,
							Void data) {
						if (dialog_loading != null)
							dialog_loading.DialogStop();// 取消显示进度提示
						tv_step5.setClickable(true);

						GetUserInfo();
					}

					@Override
					protected void onFail(Call<Result<Void>> call,
							@Nullable Throwable t, @Nullable Response<Result<Void>> response) {
						if (dialog_loading != null)
							dialog_loading.DialogStop();// 取消显示进度提示
						tv_step5.setClickable(true);
						// After the local cleanup, error reporting is left to BaseCallback.
						super.onFail(call, t, response);
					}
				});
	}

	/**
	 * Fetches the saved profile and stores it in preferences through MarketUtils.SaveUserInfo. It
	 * then opens ActivityMain and calls finish, so back cannot return to the wizard. Only
	 * onSuccess is overridden, so on failure the user stays on page 5.
	 */
	private void GetUserInfo() {
		ApiClient.getApiService().getUserInfo(token, 0)
				.enqueue(new BaseCallback<UserInfo>() {
					@Override
					protected void onSuccess(Call<Result<UserInfo>> call,
							final UserInfo data) {
						MarketUtils.SaveUserInfo(sp, data);
						Intent intent = new Intent(ActivityMoreInfo.this,
								ActivityMain.class);
						startActivity(intent);
						finish();
					}
				});
	}

	/**
	 * Moves one page back, following the same gender routing as the forward buttons. Steps 3 to 5
	 * always have a page to return to. Step 2 returns to the male page only for gender 3, and step
	 * 1 changes nothing.
	 */
	private void PageChangeBack() {
		if (step == 5) {
			step = 4;
			super.ShowTopTitle(getResources().getString(R.string.add_photo));
			PageRightOutLeftIn(layout_step4, layout_step5);
		} else if (step == 4) {
			step = 3;
			super.ShowTopTitle(getResources().getString(R.string.about_match));
			PageRightOutLeftIn(layout_step3, layout_step4);
		} else if (step == 3) {
			// Both branches call ShowLeftButtonSetBG(false, 0), undoing the (true, btn_back) set
			// when page 1 or page 2 moved forward.
			if (gender == 1) {
				step = 1;
				super.ShowTopTitle(getResources().getString(
						R.string.male_profile));
				PageRightOutLeftIn(layout_step1, layout_step3);
				super.ShowLeftButtonSetBG(false, 0);
			} else if (gender == 2 || gender == 3) {
				step = 2;
				super.ShowTopTitle(getResources().getString(
						R.string.female_profile));
				PageRightOutLeftIn(layout_step2, layout_step3);
				super.ShowLeftButtonSetBG(false, 0);
			}
		} else if (step == 2) {
			if (gender == 3) {
				step = 1;
				super.ShowTopTitle(getResources().getString(
						R.string.male_profile));
				PageRightOutLeftIn(layout_step1, layout_step2);
				super.ShowLeftButtonSetBG(false, 0);
			}
		}
	}

	/**
	 * 前进动画
	 */
	private void PageLeftOutRightIn(final LinearLayout layout1,
			final LinearLayout layout2) {
		// Forward transition. layout1 is the page being left: it plays layout_leftout and becomes
		// GONE when the animation ends. layout2 is the next page: it is made VISIBLE as its
		// layout_rightin starts, so both pages show during the slide. Without the GONE, the old
		// page would keep its place in the layout.
		Animation anim1 = AnimationUtils.loadAnimation(this,
				R.anim.layout_leftout);
		LinearInterpolator lin1 = new LinearInterpolator();
		anim1.setInterpolator(lin1);
		layout1.startAnimation(anim1);
		anim1.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				layout1.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		Animation anim2 = AnimationUtils.loadAnimation(this,
				R.anim.layout_rightin);
		LinearInterpolator lin2 = new LinearInterpolator();
		anim2.setInterpolator(lin2);
		layout2.startAnimation(anim2);
		anim2.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				layout2.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
	}

	/**
	 * 回退动画，从右往左
	 */
	private void PageRightOutLeftIn(final LinearLayout layout1,
			final LinearLayout layout2) {
		// Backward transition, the mirror of PageLeftOutRightIn. Note the argument roles are
		// swapped: layout1 is the page returned to, shown as layout_leftin starts, and layout2 is
		// the page leaving, set GONE after layout_rightout.
		Animation anim1 = AnimationUtils.loadAnimation(this,
				R.anim.layout_leftin);
		LinearInterpolator lin1 = new LinearInterpolator();
		anim1.setInterpolator(lin1);
		layout1.startAnimation(anim1);
		anim1.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				layout1.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		Animation anim2 = AnimationUtils.loadAnimation(this,
				R.anim.layout_rightout);
		LinearInterpolator lin2 = new LinearInterpolator();
		anim2.setInterpolator(lin2);
		layout2.startAnimation(anim2);
		anim2.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				layout2.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
	}

	@Override
	public void TopLeftButtonClick() {
		// The top-left button and the back key share PageChangeBack, so both move back by exactly
		// one page.
		PageChangeBack();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed, so it never closes the activity. This holds even on a
		// first page, where PageChangeBack changes nothing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			PageChangeBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Both date listeners write into this one Calendar, and both pickers open at its date. It
	 * starts at the current date, so after one birthday is picked, the other picker opens at that
	 * date. The English locale keeps the formatted digits ASCII.
	 */
	Calendar dateAndTime = Calendar.getInstance(Locale.ENGLISH);
	DateFormat fmtDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

	/**
	 * Example: year 1990, monthOfYear 4 (months count from 0) and dayOfMonth 7 give "1990-05-07".
	 * That text becomes birth_male and the row label.
	 */
	DatePickerDialog.OnDateSetListener d_male = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			dateAndTime.set(Calendar.YEAR, year);
			dateAndTime.set(Calendar.MONTH, monthOfYear);
			dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);

			birth_male = fmtDate.format(dateAndTime.getTime());
			tv_birthday_male.setText(birth_male);
		}
	};

	/**
	 * Same as d_male, but for the female birthday. It shares dateAndTime and fmtDate with d_male.
	 */
	DatePickerDialog.OnDateSetListener d_female = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			dateAndTime.set(Calendar.YEAR, year);
			dateAndTime.set(Calendar.MONTH, monthOfYear);
			dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);

			birth_female = fmtDate.format(dateAndTime.getTime());
			tv_birthday_female.setText(birth_female);
		}
	};

	/**
	 * Chooses the action by comparing the view reference. Picker rows open a dialog that stores an
	 * index and a label, and each tv_stepN checks its page before moving forward.
	 */
	@Override
	public void onClick(View v) {
		if (v == layout_birthday_male) {// 男性出生年月日
			// The latest date allowed is today minus 18 years, so no birthday under 18 can be
			// chosen.
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.YEAR, -18);
			DatePickerDialog dateDlg = new DatePickerDialog(ActivityMoreInfo.this, d_male,
					dateAndTime.get(Calendar.YEAR),
					dateAndTime.get(Calendar.MONTH),
					dateAndTime.get(Calendar.DAY_OF_MONTH));
			dateDlg.getDatePicker().setMaxDate(calendar.getTimeInMillis());
			dateDlg.show();
		} else if (v == layout_height_male) {// 男性身高
			final String[] heightArr = getResources().getStringArray(
					R.array.height_content);
			final Dialog_DanXuan.Builder builder = new Dialog_DanXuan.Builder(
					ActivityMoreInfo.this, heightArr);
			builder.setCannel(true);
			builder.setChoiseButton(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The stored value is the builder's selected index, not the which argument.
					// The row shows the builder's selected text.
					height_male = builder.getChoiseIndex();
					tv_height_male.setText(builder.getChoiseContent());
					dialog.dismiss();
				}
			});
			builder.create().show();
		} else if (v == layout_weight_male) {// 男性体重
			// Weight uses the generated weightArr instead of a resource array. The same array
			// serves the female weight row below.
			final Dialog_DanXuan.Builder builder = new Dialog_DanXuan.Builder(
					ActivityMoreInfo.this, weightArr);
			builder.setCannel(true);
			builder.setChoiseButton(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					weight_male = builder.getChoiseIndex();
					tv_weight_male.setText(builder.getChoiseContent());
					dialog.dismiss();
				}
			});
			builder.create().show();
		} else if (v == layout_sexual_male) {// 男性性取向
			final String[] sexualArr = getResources().getStringArray(
					R.array.sexual_orientation_content);
			final Dialog_DanXuan.Builder builder = new Dialog_DanXuan.Builder(
					ActivityMoreInfo.this, sexualArr);
			builder.setCannel(true);
			builder.setChoiseButton(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sexual_male = builder.getChoiseIndex();
					tv_sexual_male.setText(builder.getChoiseContent());
					dialog.dismiss();
				}
			});
			builder.create().show();
		} else if (v == layout_drink_male) {// 男性喝酒
			final String[] drinkArr = getResources().getStringArray(
					R.array.drink_content);
			final Dialog_DanXuan.Builder builder = new Dialog_DanXuan.Builder(
					ActivityMoreInfo.this, drinkArr);
			builder.setCannel(true);
			builder.setChoiseButton(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					drink_male = builder.getChoiseIndex();
					tv_drink_male.setText(builder.getChoiseContent());
					dialog.dismiss();
				}
			});
			builder.create().show();
		} else if (v == layout_smoke_male) {// 男性吸烟
			final String[] smokeArr = getResources().getStringArray(
					R.array.smoke_content);
			final Dialog_DanXuan.Builder builder = new Dialog_DanXuan.Builder(
					ActivityMoreInfo.this, smokeArr);
			builder.setCannel(true);
			builder.setChoiseButton(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					smoke_male = builder.getChoiseIndex();
					tv_smoke_male.setText(builder.getChoiseContent());
					dialog.dismiss();
				}
			});
			builder.create().show();
		} else if (v == tv_step1) {// step1
			// Page 1 check: it returns silently, with no message, if the birthday is unset or any
			// index is still 0. Pages 4 and 5, by contrast, show a toast.
			if (birth_male == null || birth_male.equals("")) {
				return;
			}
			if (height_male == 0) {
				return;
			}
			if (weight_male == 0) {
				return;
			}
			if (sexual_male == 0) {
				return;
			}
			if (drink_male == 0) {
				return;
			}
			if (smoke_male == 0) {
				return;
			}
			
			// Gender 1 skips the female page and goes to page 3, while gender 3 goes on to page 2.
			// For any other gender the page stays.
			if (gender == 1) {
				step = 3;
				super.ShowTopTitle(getResources()
						.getString(R.string.about_match));
				PageLeftOutRightIn(layout_step1, layout_step3);
				// Once past a first page, the top-left back button is shown with the btn_back
				// image.
				super.ShowLeftButtonSetBG(true, R.mipmap.btn_back);
			} else if (gender == 3) {
				step = 2;
				super.ShowTopTitle(getResources().getString(
						R.string.female_profile));
				PageLeftOutRightIn(layout_step1, layout_step2);
				super.ShowLeftButtonSetBG(true, R.mipmap.btn_back);
			}
		} else if (v == layout_birthday_female) {// female出生年月日
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.YEAR, -18);
			DatePickerDialog dateDlg = new DatePickerDialog(ActivityMoreInfo.this, d_female,
					dateAndTime.get(Calendar.YEAR),
					dateAndTime.get(Calendar.MONTH),
					dateAndTime.get(Calendar.DAY_OF_MONTH));
			dateDlg.getDatePicker().setMaxDate(calendar.getTimeInMillis());
			dateDlg.show();
		} else if (v == layout_height_female) {// female身高
			final String[] heightArr = getResources().getStringArray(
					R.array.height_content);
			final Dialog_DanXuan.Builder builder = new Dialog_DanXuan.Builder(
					ActivityMoreInfo.this, heightArr);
			builder.setCannel(true);
			builder.setChoiseButton(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					height_female = builder.getChoiseIndex();
					tv_height_female.setText(builder.getChoiseContent());
					dialog.dismiss();
				}
			});
			builder.create().show();
		} else if (v == layout_weight_female) {// female体重
			final Dialog_DanXuan.Builder builder = new Dialog_DanXuan.Builder(
					ActivityMoreInfo.this, weightArr);
			builder.setCannel(true);
			builder.setChoiseButton(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					weight_female = builder.getChoiseIndex();
					tv_weight_female.setText(builder.getChoiseContent());
					dialog.dismiss();
				}
			});
			builder.create().show();
		} else if (v == layout_sexual_female) {// female性取向
			final String[] sexualArr = getResources().getStringArray(
					R.array.sexual_orientation_content);
			final Dialog_DanXuan.Builder builder = new Dialog_DanXuan.Builder(
					ActivityMoreInfo.this, sexualArr);
			builder.setCannel(true);
			builder.setChoiseButton(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sexual_female = builder.getChoiseIndex();
					tv_sexual_female.setText(builder.getChoiseContent());
					dialog.dismiss();
				}
			});
			builder.create().show();
		} else if (v == layout_drink_female) {// female喝酒
			final String[] drinkArr = getResources().getStringArray(
					R.array.drink_content);
			final Dialog_DanXuan.Builder builder = new Dialog_DanXuan.Builder(
					ActivityMoreInfo.this, drinkArr);
			builder.setCannel(true);
			builder.setChoiseButton(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					drink_female = builder.getChoiseIndex();
					tv_drink_female.setText(builder.getChoiseContent());
					dialog.dismiss();
				}
			});
			builder.create().show();
		} else if (v == layout_smoke_female) {// female吸烟
			final String[] smokeArr = getResources().getStringArray(R.array.smoke_content);
			final Dialog_DanXuan.Builder builder = new Dialog_DanXuan.Builder(
					ActivityMoreInfo.this, smokeArr);
			builder.setCannel(true);
			builder.setChoiseButton(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					smoke_female = builder.getChoiseIndex();
					tv_smoke_female.setText(builder.getChoiseContent());
					dialog.dismiss();
				}
			});
			builder.create().show();
		} else if (v == tv_step2) {// step2
			// Same checks as page 1, applied to the female answers.
			if (birth_female == null || birth_female.equals("")) {
				return;
			}
			if (height_female == 0) {
				return;
			}
			if (weight_female == 0) {
				return;
			}
			if (sexual_female == 0) {
				return;
			}
			if (drink_female == 0) {
				return;
			}
			if (smoke_female == 0) {
				return;
			}
			
			// Page 2 always leads to page 3, whichever gender reached it.
			step = 3;
			super.ShowTopTitle(getResources().getString(R.string.about_match));
			PageLeftOutRightIn(layout_step2, layout_step3);
			super.ShowLeftButtonSetBG(true, R.mipmap.btn_back);
		} else if (v == layout_like_to_meet) {// like to meet
			// Each popup gets the current value to preselect and shows over layout_bottom. Its
			// result comes back later as a broadcast to MyBroadcastReciver, not as a return value.
			PopWindow_ChoiseLiketomeet pop = new PopWindow_ChoiseLiketomeet(
					ActivityMoreInfo.this, like_to_meet);
			pop.showPopupWindow(layout_bottom);
		} else if (v == layout_interested_in) {// age range
			PopWindow_ChoiseAgeRange pop = new PopWindow_ChoiseAgeRange(
					ActivityMoreInfo.this, min_age, max_age);
			pop.showPopupWindow(layout_bottom);
		} else if (v == layout_like_drink) {// like drink
			// The preference rows use drink_content_1 and smoke_content_1, which are different
			// arrays from the user's own answers.
			final String[] like_drinkArr = getResources().getStringArray(
					R.array.drink_content_1);
			final Dialog_DanXuan.Builder builder = new Dialog_DanXuan.Builder(
					ActivityMoreInfo.this, like_drinkArr);
			builder.setCannel(true);
			builder.setChoiseButton(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					like_drink = builder.getChoiseIndex();
					tv_like_drink.setText(builder.getChoiseContent());
					dialog.dismiss();
				}
			});
			builder.create().show();
		} else if (v == layout_like_smoke) {// like smoke
			final String[] like_smokeArr = getResources().getStringArray(
					R.array.smoke_content_1);
			final Dialog_DanXuan.Builder builder = new Dialog_DanXuan.Builder(
					ActivityMoreInfo.this, like_smokeArr);
			builder.setCannel(true);
			builder.setChoiseButton(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					like_smoke = builder.getChoiseIndex();
					tv_like_smoke.setText(builder.getChoiseContent());
					dialog.dismiss();
				}
			});
			builder.create().show();
		} else if (v == tv_step3) {// step3
			// The age range is not checked, because it always holds a value, starting at 18 and
			// 59.
			if (like_to_meet.equals("") || like_to_meet.equals("000")) {
				return;
			}
			if (like_drink == 0) {
				return;
			}
			if (like_smoke == 0) {
				return;
			}
			
			step = 4;
			super.ShowTopTitle(getResources().getString(R.string.add_photo));
			// The back button is not touched here, because page 1 or page 2 already showed it.
			PageLeftOutRightIn(layout_step3, layout_step4);
		} else if (v == tv_step4) {// step4
			// Page 4 needs at least one path in pictureVec. Without one, a toast appears and the
			// page stays.
			if (pictureVec == null || pictureVec.size() <= 0) {
				// 请添加至少一张照片
				Toast.makeText(
						ActivityMoreInfo.this,
						getResources().getString(R.string.reg_picture_empty_tip),
						Toast.LENGTH_SHORT).show();
				return;
			}
			
			step = 5;
			super.ShowTopTitle(getResources().getString(R.string.tell_us_more));
			PageLeftOutRightIn(layout_step4, layout_step5);
		} else if (v == tv_step5) {// step5
			// 1.
			short_tag = et_short_tag.getEditableText().toString().trim();
			// Each text is trimmed first, so a field of only spaces counts as empty. The checks
			// run in order and stop at the first empty field, each with its own toast.
			if (short_tag.equals("")) {
				Toast.makeText(ActivityMoreInfo.this, getResources().getString(R.string.tell_us_more_tip_1),
						Toast.LENGTH_SHORT).show();
				return;
			}
			// 2.
			describe = et_describe.getEditableText().toString().trim();
			if (describe.equals("")) {
				Toast.makeText(ActivityMoreInfo.this, getResources().getString(R.string.tell_us_more_tip_2),
						Toast.LENGTH_SHORT).show();
				return;
			}
			// 3.
			looking_for = et_looking_for.getEditableText().toString().trim();
			if (looking_for.equals("")) {
				Toast.makeText(ActivityMoreInfo.this, getResources().getString(R.string.tell_us_more_tip_3),
						Toast.LENGTH_SHORT).show();
				return;
			}
			
			// 准备图片
			for (int i = 0; i < pictureInfoVec.size(); i++) {
				// Only the first six pictureInfoVec entries are encoded: entry i goes into
				// photo_(i+1) with its stored rotation. Any entries past six are ignored.
				final PhotoInfo model = pictureInfoVec.get(i);
				if (i == 0) {
					photo_1 = MarketUtils.GetBase64ByImagePath(
							model.url, model.degree);
				} else if (i == 1) {
					photo_2 = MarketUtils.GetBase64ByImagePath(
							model.url, model.degree);
				} else if (i == 2) {
					photo_3 = MarketUtils.GetBase64ByImagePath(
							model.url, model.degree);
				} else if (i == 3) {
					photo_4 = MarketUtils.GetBase64ByImagePath(
							model.url, model.degree);
				} else if (i == 4) {
					photo_5 = MarketUtils.GetBase64ByImagePath(
							model.url, model.degree);
				} else if(i == 5) {
					photo_6 = MarketUtils.GetBase64ByImagePath(
							model.url, model.degree);
				}
			}
			
			// 提交数据到服务器
			tv_step5.setClickable(false);
			// tv_step5 was made unclickable just above, so a second tap cannot submit twice while
			// the request runs.
			UpdateUserDetails();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {
			pictureVec = data.getStringArrayListExtra("select_result");

			pictureInfoVec = new Vector<PhotoInfo>();
			for (int i = 0; i < pictureVec.size(); i++) {
				PhotoInfo model = new PhotoInfo();
				String path = pictureVec.get(i);
				File mFile = new File(path);
				if (mFile.exists()) {
					int degree = MarketUtils.getBitmapDegree(path);
					model.url = path;
					model.degree = degree;
					pictureInfoVec.add(model);
				}
			}
			myadapter.notifyDataSetChanged();// 更新图片列表
		} else if (requestCode == REQUEST_IMAGE) {
			tv_step4.setEnabled(true);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case REQUEST_CODE_ASK_PERMISSIONS:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				tv_step4.setEnabled(false);
				Intent intent = new Intent(ActivityMoreInfo.this,
						MultiImageSelectorActivity.class);
				if (pictureVec != null && pictureVec.size() > 0) {
					intent.putExtra("default_list", pictureVec); // 默认选择的数据
				}
				startActivityForResult(intent, REQUEST_IMAGE);
			}
			break;
		}
	}

	private MyBroadcastReciver myReceiver;

	public class MyBroadcastReciver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			// The age popup sends min and max. If either extra is absent, 18 or 59 takes its
			// place.
			if (action.equals("com.syvetor.swindr.choiseagerange")) {
				min_age = intent.getIntExtra("min", 18);
				max_age = intent.getIntExtra("max", 59);
				setView_interested_in();
			} else if (action.equals("com.syvetor.swindr.choiseliketomeet")) {
				// Builds the row label from the flag string. Example: with "101" and a three-entry
				// array, entries 0 and 2 are joined with a comma. like_to_meet keeps the new
				// string even when no label can be built.
				like_to_meet = intent.getStringExtra("showme");
				String[] like_to_meetArr = getResources().getStringArray(
						R.array.like_to_meet_content);
				String message = "";
				char[] genderArr = like_to_meet.toCharArray();
				// Positions are mapped only when the string and the array have the same length.
				// Otherwise the label is left empty.
				if (like_to_meetArr.length == genderArr.length) {
					for (int i = 0; i < genderArr.length; i++) {
						if (String.valueOf(genderArr[i]).equals("1")) {
							message += like_to_meetArr[i] + ",";
						}
					}
				}
				// Drops the comma added after the last chosen entry. The guard avoids a substring
				// call on an empty label.
				if (!message.equals("")) {
					message = message.substring(0, message.length() - 1);
				}
				tv_like_to_meet.setText(message);
			}
		}
	}

	/**
	 * 添加图片adapter
	 */
	public class ImagePublishAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater _mInflater;
		/**
		 * Side length in pixels of each square tile: the screen width minus
		 * MarketUtils.dip2px(60), split into three columns. Example: on a 1080-pixel screen where
		 * dip2px returns 180, each tile is (1080 − 180) / 3 = 300 pixels.
		 */
		private int tempH = 0;

		public ImagePublishAdapter(Context context) {
			mContext = context;
			_mInflater = LayoutInflater.from(ActivityMoreInfo.this);
			tempH = (ScreenWidth - MarketUtils.dip2px(mContext, 60.0F)) / 3;
		}

		@Override
		public int getCount() {
			// The count is fixed at six, whatever the photo count. Tiles past the last photo
			// become add slots.
			return 6;
		}

		@Override
		public Object getItem(int position) {
			// Items are only positions, because getView reads the photos from pictureInfoVec
			// itself.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Caches the tile's views in the convertView tag, so recycled tiles skip findViewById.
		 */
		public class myHolder {
			public ImageView item_image;
			public ImageView item_image_del;
			public RelativeLayout layout_rotate;
			public ImageView img_rotate_left, img_rotate_right;
		}

		/**
		 * Reassigned on every getView call. The click listeners below capture the final path, not
		 * this field.
		 */
		private myHolder holder = new myHolder();

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A new tile is inflated and its views cached in the tag. A recycled tile takes them
			// back from the tag.
			if (convertView == null) {
				convertView = _mInflater.inflate(R.layout.item_add_picture,
						null);
				holder = new myHolder();
				holder.item_image = (ImageView) convertView
						.findViewById(R.id.item_image);
				holder.item_image_del = (ImageView) convertView
						.findViewById(R.id.item_image_del);
				holder.layout_rotate = (RelativeLayout) convertView
						.findViewById(R.id.layout_rotate);
				holder.img_rotate_left = (ImageView) convertView
						.findViewById(R.id.img_rotate_left);
				holder.img_rotate_right = (ImageView) convertView
						.findViewById(R.id.img_rotate_right);
				convertView.setTag(holder);
			} else {
				holder = (myHolder) convertView.getTag();
			}
			// 动态调整高度和宽度
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					tempH, tempH);
			holder.item_image.setLayoutParams(params);
			// While the grid reports isOnMeasure, only the tile size is set. Content and listeners
			// are bound only on the passes that draw.
			if (!((MyGridView1) parent).isOnMeasure) {
				// Filled tiles follow pictureInfoVec, while the grid's add-slot test follows
				// pictureVec.
				if (position <= pictureInfoVec.size() - 1) {
					holder.item_image_del.setVisibility(View.VISIBLE);
					holder.layout_rotate.setVisibility(View.VISIBLE);

					final String path = pictureInfoVec.get(position).url;
					File file = new File(path);
					// Looks up the rotation by path, taking the first entry with a matching url.
					int degree = 0;
					for (int i = 0; i < pictureInfoVec.size(); i++) {
						PhotoInfo model = pictureInfoVec.get(i);
						if (model.url.equals(path)) {
							degree = model.degree;
							break;
						}
					}
					// Glide shows add_pic while loading and rotates the bitmap by degree through
					// RotateTransformation.
					Glide.with(mContext).load(file)
							.placeholder(R.mipmap.add_pic)// 加载中显示
							.transform(
									new RotateTransformation(mContext, degree))// 图片旋转
							.into(holder.item_image);

					holder.img_rotate_right
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									for (int i = 0; i < pictureInfoVec.size(); i++) {
										PhotoInfo model = pictureInfoVec.get(i);
										if (model.url.equals(path)) {
											// Rotation builds up in steps of ±90 without wrapping;
											// three taps to the left give −270, for example. The
											// stored degree is used both for the thumbnail and for
											// the upload encoding. notifyDataSetChanged then
											// redraws the tile.
											model.degree = model.degree + 90;
											break;
										}
									}
									myadapter.notifyDataSetChanged();
								}
							});
					holder.img_rotate_left
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									for (int i = 0; i < pictureInfoVec.size(); i++) {
										PhotoInfo model = pictureInfoVec.get(i);
										if (model.url.equals(path)) {
											model.degree = model.degree - 90;
											break;
										}
									}
									myadapter.notifyDataSetChanged();
								}
							});
					holder.item_image_del
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									// Deleting removes this path from pictureVec (its position
									// counts pictureInfoVec, which may be shorter) and removes
									// PhotoInfo entries whose url matches this path from
									// pictureInfoVec. The add-slot check and the tv_step4 check
									// read pictureVec, while thumbnails and the upload read
									// pictureInfoVec.
									pictureVec.remove(path);
									for (int i = 0; i < pictureInfoVec.size(); i++) {
										PhotoInfo model = pictureInfoVec.get(i);
										if (model.url.equals(path)) {
											pictureInfoVec.remove(model);
										}
									}
									myadapter.notifyDataSetChanged();
								}
							});
				} else {
					// An empty tile hides its delete button and rotate bar and shows add_pic.
					// INVISIBLE keeps the rotate bar's space, so empty and filled tiles stay the
					// same size.
					holder.item_image_del.setVisibility(View.GONE);
					holder.layout_rotate.setVisibility(View.INVISIBLE);
					holder.item_image.setImageResource(R.mipmap.add_pic);
				}
			}
			return convertView;
		}
	}
}
