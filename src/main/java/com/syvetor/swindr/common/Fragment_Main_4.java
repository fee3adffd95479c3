/*
 * Shows the signed-in user's own profile tab. It reads cached profile fields from the "setting"
 * SharedPreferences and member details and comments from the SwindrApplication singleton, then
 * renders them into the inflated layout. Taps open the settings, photo, edit, comment and VIP
 * payment screens. onCreateView runs initView before setView because setView writes into the views
 * that initView looks up. A receiver registered for each view either re-runs setView, or first
 * fetches the profile with the stored token, stores it in prefs and the singleton, and then
 * re-runs setView.
 */
package com.syvetor.swindr.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvetor.swindr.R;
import com.syvetor.swindr.SwindrApplication;
import com.syvetor.swindr.activity.ActivityComment;
import com.syvetor.swindr.activity.ActivityPayVIP;
import com.syvetor.swindr.activity.ActivitySetting;
import com.syvetor.swindr.activity.ActivityUpdateDes;
import com.syvetor.swindr.activity.ActivityUpdateInfo;
import com.syvetor.swindr.activity.ActivityUpdateInfo_1;
import com.syvetor.swindr.activity.ActivityUpdateLookingfor;
import com.syvetor.swindr.activity.ActivityUpdatePhoto;
import com.syvetor.swindr.activity.ActivityUserHomePage;
import com.syvetor.swindr.model.CommentInfo;
import com.syvetor.swindr.model.CommentInfoList;
import com.syvetor.swindr.model.MemberInfo;
import com.syvetor.swindr.model.PhotoInfo;
import com.syvetor.swindr.model.UserInfo;
import com.syvetor.swindr.net.ApiClient;
import com.syvetor.swindr.net.BaseCallback;
import com.syvetor.swindr.net.Result;
import com.syvetor.swindr.utils.CircleTransform;
import com.syvetor.swindr.utils.MarketUtils;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class Fragment_Main_4 extends Fragment implements View.OnClickListener{
	private Context mContext;
	/**
	 * The "setting" preferences file is also written by NotificationClickReceiver. Every value on
	 * this screen is read from it when setView runs, so changes appear only on the next render.
	 */
	private SharedPreferences sp;
	private MyBroadcastReciver myReceiver;
	/**
	 * Read once per view creation, so a token stored later is used by GetUserInfo only after the
	 * view is recreated.
	 */
	private String token;
	private ImageView img_setting,img_head,img_arrow,img_edit_male,img_edit_female,img_edit_looking_for,img_edit_bio,img_edit_date_idea;
	private TextView tv_name,tv_info,tv_tagline,tv_looking_for,tv_bio,tv_date_idea,tv_comment_more,tv_comment_tip;
	private LinearLayout layout_male,layout_female,layout_male_info,layout_female_info,layout_comments,layout_comments_info,layout_vip;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){
		mContext=getContext();
		sp=mContext.getSharedPreferences("setting",Context.MODE_PRIVATE);
		token=sp.getString("token", "");

		// A receiver is registered on each view creation. The matching unregister is in onDestroyView.
		myReceiver = new MyBroadcastReciver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.syvetor.swindr.refreshuserinfo");
		intentFilter.addAction("com.syvetor.swindr.refreshuserinfo_1");
		mContext.registerReceiver(myReceiver, intentFilter);

		View view=inflater.inflate(R.layout.fragment_main_4, container,false);

		// Order matters: setView fills the fields that initView assigns and would hit null views
		// if run first.
		initView(view);
		setView();

		return view;
	}

	@Override
	public void onDestroyView() {
		// Pairs with the registration in onCreateView. Without it, receivers from earlier views
		// would stay registered and keep calling setView.
		mContext.unregisterReceiver(myReceiver);
		super.onDestroyView();
	}

	private void initView(View view){
		img_setting=(ImageView)view.findViewById(R.id.img_setting);
		img_head=(ImageView)view.findViewById(R.id.img_head);
		img_arrow=(ImageView)view.findViewById(R.id.img_arrow);
		tv_name=(TextView)view.findViewById(R.id.tv_name);
		tv_info=(TextView)view.findViewById(R.id.tv_info);
		tv_tagline=(TextView)view.findViewById(R.id.tv_tagline);
		img_edit_bio=(ImageView)view.findViewById(R.id.img_edit_bio);
    	tv_bio=(TextView)view.findViewById(R.id.tv_bio);
    	layout_male=(LinearLayout)view.findViewById(R.id.layout_male);
    	img_edit_male=(ImageView)view.findViewById(R.id.img_edit_male);
    	layout_male_info = (LinearLayout) view.findViewById(R.id.layout_male_info);
    	layout_female=(LinearLayout)view.findViewById(R.id.layout_female);
    	img_edit_female=(ImageView)view.findViewById(R.id.img_edit_female);
    	layout_female_info = (LinearLayout) view.findViewById(R.id.layout_female_info);
    	img_edit_looking_for=(ImageView)view.findViewById(R.id.img_edit_looking_for);
    	tv_looking_for=(TextView)view.findViewById(R.id.tv_looking_for);
    	img_edit_date_idea=(ImageView)view.findViewById(R.id.img_edit_date_idea);
    	tv_date_idea=(TextView)view.findViewById(R.id.tv_date_idea);
    	layout_comments=(LinearLayout)view.findViewById(R.id.layout_comments);
    	layout_comments_info=(LinearLayout)view.findViewById(R.id.layout_comments_info);
    	tv_comment_more=(TextView)view.findViewById(R.id.tv_comment_more);
    	tv_comment_tip=(TextView)view.findViewById(R.id.tv_comment_tip);
    	layout_vip=(LinearLayout)view.findViewById(R.id.layout_vip);

		img_setting.setOnClickListener(this);
		img_head.setOnClickListener(this);
		img_arrow.setOnClickListener(this);
		img_edit_bio.setOnClickListener(this);
		img_edit_male.setOnClickListener(this);
		img_edit_female.setOnClickListener(this);
		img_edit_looking_for.setOnClickListener(this);
		img_edit_date_idea.setOnClickListener(this);
		tv_comment_more.setOnClickListener(this);
		layout_vip.setOnClickListener(this);
	}

	private void setView()
	{
		// The stored JSON photo list supplies the avatar, and only its first entry is used. If the
		// list is empty or the URL is "", img_head keeps whatever image it already shows.
		String photos=sp.getString("photos", "");
		List<PhotoInfo> photoList=MarketUtils.GetPhotoListByJson(photos);
		if(photoList!=null&&photoList.size()>0)
		{
			String photo_url=photoList.get(0).url;
			if(!photo_url.equals(""))
			{
				Picasso.with(mContext)
				.load(photo_url)
				.placeholder(R.mipmap.head_default)
				.transform(new CircleTransform())
				.into(img_head);
			}
		}

		tv_name.setText(sp.getString("nickname", ""));

		int gender=sp.getInt("gender", 0);

		String country_name = sp.getString("country_name", "");
		String state_name = sp.getString("state_name", "");
		String city_name = sp.getString("city_name", "");
		tv_info.setText(MarketUtils.GetUserInfoByCondition(mContext, country_name, state_name, city_name));

		tv_tagline.setText(sp.getString("tagline", ""));
		tv_bio.setText(sp.getString("bio",""));

		// When the list has several entries of the same type, the last one wins. Types other than
		// 1 and 2 are ignored, and a null list leaves both models null.
		MemberInfo model_1=null,model_2=null;
		List<MemberInfo> memberInfoList= SwindrApplication.getInstance().get_memberInfoList();
		if(memberInfoList!=null)
		{
			for(int i=0;i<memberInfoList.size();i++)
			{
				MemberInfo model=memberInfoList.get(i);
				if(model.type==1)
				{
					model_1=model;
				}
				else if(model.type==2)
				{
					model_2=model;
				}
			}
		}

		// Gender 1 shows only the male card, 2 only the female card, and 3 both. Any other value,
		// including the default 0, leaves both visibilities as they were.
		if(gender==1)
		{
			layout_male.setVisibility(View.VISIBLE);
			layout_female.setVisibility(View.GONE);

			setView_member(layout_male_info, model_1);
		}
		else if(gender==2)
		{
			layout_male.setVisibility(View.GONE);
			layout_female.setVisibility(View.VISIBLE);

			setView_member(layout_female_info, model_2);
		}
		else if(gender==3)
		{
			layout_male.setVisibility(View.VISIBLE);
			layout_female.setVisibility(View.VISIBLE);

			setView_member(layout_male_info, model_1);
			setView_member(layout_female_info, model_2);
		}

		setView_lookingfor();

		tv_date_idea.setText(sp.getString("date_idea", ""));

		setView_comment();
	}

	/**
	 * Replaces the contents of layout with one inflated row of age, height, weight, sexuality,
	 * drinking and smoking text. A null memberInfo does nothing, so any earlier row stays.
	 */
	private void setView_member(LinearLayout layout, MemberInfo memberInfo)
	{
		if(memberInfo!=null)
		{
			LayoutInflater _mInflater=LayoutInflater.from(mContext);

			// Clearing first makes repeated setView calls replace the row instead of stacking
			// duplicates.
			layout.removeAllViewsInLayout();

			View	convertView=_mInflater.inflate(R.layout.item_memberinfo, null);

			TextView tv_age= (TextView) convertView.findViewById(R.id.tv_age);
			TextView tv_height= (TextView) convertView.findViewById(R.id.tv_height);
			TextView tv_weight= (TextView) convertView.findViewById(R.id.tv_weight);
			TextView tv_sexual= (TextView) convertView.findViewById(R.id.tv_sexual);
			TextView tv_drink= (TextView) convertView.findViewById(R.id.tv_drink);
			TextView tv_smoke= (TextView) convertView.findViewById(R.id.tv_smoke);

			tv_age.setText(MarketUtils.GetUserAgeByBirthday(memberInfo.birth));
			tv_height.setText(MarketUtils.GetUserHeightByInt(mContext, memberInfo.height));
			tv_weight.setText(MarketUtils.GetUserWeightByInt(mContext, memberInfo.weight));
			tv_sexual.setText(MarketUtils.GetUserSexualByInt(mContext, memberInfo.sexuality));
			tv_drink.setText(MarketUtils.GetUserDrinkByInt(mContext, memberInfo.drinking));
			tv_smoke.setText(MarketUtils.GetUserSmokeByInt(mContext, memberInfo.smoking));

			layout.addView(convertView);
		}
	}

	/**
	 * Builds the "looking for" text from two formatted strings. Genders 1 and 2 use looking_for_1
	 * and looking_for_2; gender 3 uses looking_for_6 and looking_for_7; any other gender yields
	 * empty text. Example: gender 1, lookfor_drinking 3 and lookfor_smoking 0 give
	 * drink1=looking_for_4, drink2=looking_for_5 and empty smoke strings.
	 */
	private void setView_lookingfor()
	{
		String message="";
		// When the keys are absent, defaults are "000" and ages 0, so the text still formats with
		// zeros.
		String lookfor_gender=sp.getString("lookfor_dating_type", "000");
		int min_age=sp.getInt("lookfor_min_age", 0);
		int max_age=sp.getInt("lookfor_max_age", 0);
		int gender=sp.getInt("gender", 0);
		if(gender==1||gender==2)
		{
			message+=String.format(mContext.getResources().getString(R.string.looking_for_1), MarketUtils.GetUserLike_to_meetInfo(mContext, lookfor_gender), min_age, max_age);
		}
		else if(gender==3)
		{
			message+=String.format(mContext.getResources().getString(R.string.looking_for_6), MarketUtils.GetUserLike_to_meetInfo(mContext, lookfor_gender), min_age, max_age);
		}

		String drink1="";
		String drink2="";
		String smoke1="";
		String smoke2="";
		int lookfor_drinking=sp.getInt("lookfor_drinking", 0);
		// Codes 1 and 2 each fill only the first slot. Code 3 fills both slots, and any other code
		// leaves both empty.
		if(lookfor_drinking==1)
		{
			drink1=mContext.getResources().getString(R.string.looking_for_3);
		}
		else if(lookfor_drinking==2)
		{
			drink1=mContext.getResources().getString(R.string.looking_for_4);
		}
		else if(lookfor_drinking==3)
		{
			drink1=mContext.getResources().getString(R.string.looking_for_4);
			drink2=mContext.getResources().getString(R.string.looking_for_5);
		}
		int lookfor_smoking=sp.getInt("lookfor_smoking", 0);
		if(lookfor_smoking==1)
		{
			smoke1=mContext.getResources().getString(R.string.looking_for_3);
		}
		else if(lookfor_smoking==2)
		{
			smoke1=mContext.getResources().getString(R.string.looking_for_4);
		}
		else if(lookfor_smoking==3)
		{
			smoke1=mContext.getResources().getString(R.string.looking_for_4);
			smoke2=mContext.getResources().getString(R.string.looking_for_5);
		}
		if(gender==1||gender==2)
		{
			message+=String.format(mContext.getResources().getString(R.string.looking_for_2), drink1,drink2, smoke1,smoke2);
		}
		else if(gender==3)
		{
			message+=String.format(mContext.getResources().getString(R.string.looking_for_7), drink1,drink2, smoke1,smoke2);
		}

		tv_looking_for.setText(message);
	}

	/**
	 * Fills the comments block from the singleton's cached CommentInfoList. A null list, a null
	 * comments field or an empty comments list all hide the block and show the tip instead.
	 */
	private void setView_comment()
	{
		CommentInfoList commentInfoList=SwindrApplication.getInstance().get_commentInfo();
		if(commentInfoList!=null&&commentInfoList.comments!=null)
		{
			if(commentInfoList.comments.size()>0)
			{
				layout_comments.setVisibility(View.VISIBLE);
				tv_comment_tip.setVisibility(View.GONE);

				LayoutInflater _mInflater=LayoutInflater.from(mContext);
				// Removing old rows keeps a refresh from appending the same comments again.
				layout_comments_info.removeAllViewsInLayout();
				// Every comment in the list gets a row. The count shown is not capped here; only
				// the "more" link depends on total.
				for(int i=0;i<commentInfoList.comments.size();i++)
				{
					final CommentInfo model=commentInfoList.comments.get(i);
					View	convertView=_mInflater.inflate(R.layout.item_user_comment, null);
					LinearLayout layout_item=(LinearLayout)convertView.findViewById(R.id.layout_item);
					ImageView img_head=(ImageView)convertView.findViewById(R.id.img_head);
					TextView tv_comment=(TextView)convertView.findViewById(R.id.tv_comment);
					if(model.user!=null&&!model.user.photo_url.equals(""))
					{
						Picasso.with(mContext)
						.load(model.user.photo_url)
						.placeholder(R.mipmap.head_default)
						.transform(new CircleTransform())
						.into(img_head);
					}
					// A comment with a null user keeps its row but gets no text and no click
					// handler.
					if(model.user!=null)
					{
						// The nickname and comment are escaped and joined into HTML, so only the
						// colour is interpreted by Html.fromHtml.
						String tempComment="<font color='#232220'>"+TextUtils.htmlEncode(model.user.nickname)+"</font>"+"      "+TextUtils.htmlEncode(model.comment);
						tv_comment.setText(Html.fromHtml(tempComment));
						layout_item.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Tapping one of your own comments does nothing; other users'
								// comments open their home page.
								if(sp.getInt("user_id", 0)!=model.user.user_id)
								{
									Intent intent=new Intent();
									intent.setClass(mContext, ActivityUserHomePage.class);
									intent.putExtra("user_id",model.user.user_id);
									intent.putExtra("nickname",model.user.nickname);
									startActivity(intent);
								}
							}
						});
					}
					layout_comments_info.addView(convertView);
				}

				// total is the server's count, not the list size. For example, total 7 shows the
				// "more" link and total 5 hides it.
				if(commentInfoList.total>5)
				{
					tv_comment_more.setVisibility(View.VISIBLE);
				}
				else
				{
					tv_comment_more.setVisibility(View.GONE);
				}
			}
			else
			{
				layout_comments.setVisibility(View.GONE);
				tv_comment_tip.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			layout_comments.setVisibility(View.GONE);
			tv_comment_tip.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 获取用户个人资料
	 */
	private void GetUserInfo() {
		// Uses the token captured in onCreateView.
		Call<Result<UserInfo>> call = ApiClient.getApiService().getUserInfo(token, 1);
		call.enqueue(new BaseCallback<UserInfo>() {
			@Override
			protected void onSuccess(Call<Result<UserInfo>> call, UserInfo data) {
				UserInfo userInfo = (UserInfo) data;
				// The response is stored in prefs and the singleton before setView, because
				// setView reads only from those two sources.
				MarketUtils.SaveUserInfo(sp, userInfo);
				SwindrApplication.getInstance().set_commentInfo(userInfo.comments);
				setView();
			}

			@Override
			protected void onFail(Call<Result<UserInfo>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfo>> response) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view identity against the fields set in initView.
		if(v==img_setting)
		{
			Intent intent=new Intent();
			intent.setClass(mContext, ActivitySetting.class);
			startActivity(intent);
		}
		else if(v==img_head)
		{
			Intent intent=new Intent();
			intent.setClass(mContext, ActivityUpdatePhoto.class);
			startActivity(intent);
		}
		else if(v==img_arrow)
		{
			Intent intent=new Intent();
			intent.setClass(mContext, ActivityUpdateInfo.class);
			startActivity(intent);
		}
		else if(v==img_edit_bio)
		{
			// The same editor is opened with type 1 from the bio button and type 2 from the
			// date-idea button.
			Intent intent=new Intent();
			intent.setClass(mContext, ActivityUpdateDes.class);
			intent.putExtra("type",1);
			startActivity(intent);
		}
		else if(v==img_edit_date_idea)
		{
			Intent intent=new Intent();
			intent.setClass(mContext, ActivityUpdateDes.class);
			intent.putExtra("type",2);
			startActivity(intent);
		}
		else if(v==img_edit_male)
		{
			// type 1 comes from the male card's edit button and type 2 from the female card's.
			Intent intent=new Intent();
			intent.setClass(mContext, ActivityUpdateInfo_1.class);
			intent.putExtra("type",1);
			startActivity(intent);
		}
		else if(v==img_edit_female)
		{
			Intent intent=new Intent();
			intent.setClass(mContext, ActivityUpdateInfo_1.class);
			intent.putExtra("type",2);
			startActivity(intent);
		}
		else if(v==img_edit_looking_for)
		{
			Intent intent=new Intent();
			intent.setClass(mContext, ActivityUpdateLookingfor.class);
			startActivity(intent);
		}
		else if(v==tv_comment_more)
		{
			Intent intent=new Intent();
			intent.setClass(mContext, ActivityComment.class);
			// Passes the user's own id from prefs, or 0 if none is stored.
			intent.putExtra("user_id",sp.getInt("user_id", 0));
			startActivity(intent);
		}
		else if(v==layout_vip)
		{
			// A missing is_vip key reads as 0, so the non-VIP path is taken.
			if(sp.getInt("is_vip", 0)==0)
			{
				// Without Google Play support, a dialog with the zhifu_tip text is shown instead
				// of the payment screen.
				if(MarketUtils.CheckSupportGooglePlay(mContext))
				{
					Intent intent=new Intent();
					intent.setClass(mContext, ActivityPayVIP.class);
					intent.putExtra("index",0);
					startActivity(intent);
				}
				else
				{
					Dialog_Model.Builder builder=new Dialog_Model.Builder(mContext);
					builder.setCannel(true);
					builder.setMessage(getResources().getString(R.string.zhifu_tip));
					builder.setPositiveButton(getResources().getString(R.string.done),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
			else
			{
				long time=sp.getLong("vip_start_time",0);
				String start_time="";
				// A stored time of 0 leaves start_time empty, and it is still formatted into the
				// title.
				if(time!=0)
				{
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
					// The stored value is treated as seconds: 28800 seconds are subtracted and the
					// result is scaled to milliseconds. For example, 100000 becomes
					// (100000-28800)*1000 = 71200000 ms.
					Date dt = new Date((time-8*60*60)*1000);
					start_time=sdf.format(dt);
				}
				String message=getResources().getString(R.string.preium_vip_tips);
				Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
				builder.setCannel(true);
				builder.setTitle(String.format(message,start_time));
				builder.setNegativeButton(getResources().getString(R.string.cancel),
						new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setPositiveButton(getResources().getString(R.string.yes),
						new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Repeats the same Google Play check as the non-VIP path, then dismisses
						// this dialog in either case.
						if(MarketUtils.CheckSupportGooglePlay(mContext))
						{
							Intent intent=new Intent();
							intent.setClass(mContext, ActivityPayVIP.class);
							intent.putExtra("index",0);
							startActivity(intent);
						}
						else
						{
							Dialog_Model.Builder builder=new Dialog_Model.Builder(mContext);
							builder.setCannel(true);
							builder.setMessage(getResources().getString(R.string.zhifu_tip));
							builder.setPositiveButton(getResources().getString(R.string.done),new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							builder.create().show();
						}
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		}
	}

	/**
	 * An inner class, so it renders into this fragment's current views.
	 */
	public class MyBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action= intent.getAction();

			// The first action only re-renders from stored data. The second one fetches fresh data
			// from the server before rendering.
			if(action.equals("com.syvetor.swindr.refreshuserinfo"))
			{
				setView();
			}
			else if(action.equals("com.syvetor.swindr.refreshuserinfo_1"))
			{
				GetUserInfo();
			}
		}
	}


}
