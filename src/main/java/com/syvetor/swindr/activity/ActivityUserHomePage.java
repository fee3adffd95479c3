/*
 * Shows another member's profile page and lets the viewer act on that member. onCreate reads
 * user_id and nickname from the launching intent, sets up the base class's top bar, and calls
 * GetUserInfoById. Its success callback stores the response in userInfo, and setView then fills in
 * the photo pager, the member details, the looking-for text, the img_guanzhu and img_xihuan icons,
 * and the comments. Clicks, plus broadcasts from the top-right popup, call the like, bookmark,
 * block, report and comment endpoints. On success these update userInfo's flags, so the next click
 * picks the opposite action. Most of these handlers read userInfo, which is set only by a
 * successful fetch.
 */
package com.syvetor.swindr.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.swindr.R;
import com.syvetor.swindr.common.Dialog_Model;
import com.syvetor.swindr.common.PopWindow_OperateUser;
import com.syvetor.swindr.model.CommentInfo;
import com.syvetor.swindr.model.MemberInfo;
import com.syvetor.swindr.model.PhotoInfo;
import com.syvetor.swindr.model.UserInfo;
import com.syvetor.swindr.net.ApiClient;
import com.syvetor.swindr.net.BaseCallback;
import com.syvetor.swindr.net.Result;
import com.syvetor.swindr.utils.CircleTransform;
import com.syvetor.swindr.utils.MarketUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityUserHomePage extends ActivityBase implements View.OnClickListener {

    private RelativeLayout layout_info;
    private LinearLayout layout_noinfo;
    private TextView tv_message;
    private ImageView img_refresh;
    private RelativeLayout layout_picture;
    private RelativeLayout layout_picture_noinfo;
    private ViewPager viewpager;
    private LinearLayout layout_pic_index;
    private TextView tv_name;
    private ImageView img_vip;
    private LinearLayout layout_user_info;
    private ImageView img_sex;
    private TextView tv_age;
    private TextView tv_info;
    private ImageView img_edit_bio;
    private TextView tv_tagline;
    private TextView tv_bio;
    private LinearLayout layout_male;
    private LinearLayout layout_male_info;
    private LinearLayout layout_female;
    private LinearLayout layout_female_info;
    private TextView tv_looking_for;
    private TextView tv_date_idea;
    private ImageView img_guanzhu;
    private ImageView img_sixin;
    private ImageView img_xihuan;
    private LinearLayout layout_comments;
    private LinearLayout layout_comments_info;
    private TextView tv_comment_more;
    private TextView tv_comment_tip;
    private EditText et_post;
    private TextView tv_post;

    /**
     * Used for both the width and the height of the photo area. For example, a 1080-pixel-wide
     * screen gives a 1080x1080 pager.
     */
    private int ScreenWidth;
    private int ScreenHeight;

    /**
     * Position of the selected pager page. setView_poing reads it to decide which dot is drawn
     * black.
     */
    private int currentIndex = 0;
    /**
     * Holds the last successful profile response and is replaced on every refetch. The block, like
     * and bookmark callbacks edit its flags in place.
     */
    private UserInfo userInfo;
    /**
     * When false, GetUserInfoById skips the loading dialog. onCreate sets it to true and
     * SendComment sets it to false, so refreshes after a comment post run without the dialog.
     */
    private boolean showLoad = true;

    private int user_id;
    private String nickname;
    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before setTopTitle below, which shows nickname.
        initParam();

        // Android requires window features to be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_userhomepage);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        SetContentLayout(layout);

        super.showTopLayout(true);
        super.showTitleOrImage(1);
        super.setTopTitle(nickname);
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.btn_back);
        super.SetIsShowRightButton(true);
        super.SetRightButtonBG(R.mipmap.main_more);

        // The base class's onCreate runs only after the layout and the top-bar settings above are
        // in place.
        super.onCreate(savedInstanceState);//对初始化组件进行处理

        mContext = this;
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        ScreenWidth = wm.getDefaultDisplay().getWidth();
        ScreenHeight = wm.getDefaultDisplay().getHeight();
        // The receiver is only built here. Registration and unregistration follow onResume and
        // onPause, so it listens only while the page is in front.
        myReceiver = new MyBroadcastReciver();
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.syvetor.swindr.userpage_block");
        intentFilter.addAction("com.syvetor.swindr.userpage_report");

        // Must follow the ScreenWidth assignment, because initView sizes the photo area with it.
        initView();

        showLoad = true;
        // The first load shows the loading dialog because showLoad was just set to true.
        GetUserInfoById();
    }

    private MyBroadcastReciver myReceiver;
    private IntentFilter intentFilter;

    // Registered while the page is in front only: the menu's broadcasts are for the page it was opened on.
    @Override
    protected void onResume() {
        super.onResume();
        // Passing a permission name means only broadcasters holding that permission can reach this
        // receiver.
        this.registerReceiver(myReceiver, intentFilter, "com.syvetor.swindr.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);//注册广播
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Balances the registration in onResume. Android always pairs onPause with a preceding
        // onResume, so this never unregisters twice.
        this.unregisterReceiver(myReceiver);//注销广播

    }

    /*自定义广播,收听Intent*/
    public class MyBroadcastReciver extends BroadcastReceiver {
        public MyBroadcastReciver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The block action toggles on the current flag: is_blocked 0 calls BlockUser, 1 calls
            // UnBlockUser, and any other value does nothing. The report action calls ReportUser
            // whatever the flags are.
            String action = intent.getAction();
            if (action.equals("com.syvetor.swindr.userpage_block")) {
                if (userInfo.is_blocked == 0) {
                    BlockUser();
                } else if (userInfo.is_blocked == 1) {
                    UnBlockUser();
                }
            } else if (action.equals("com.syvetor.swindr.userpage_report")) {
                ReportUser();
            }
        }
    }

    private void initParam() {
        // Defaults to 0 when the intent carries no "user_id" extra. Every request on this page
        // then targets id 0.
        user_id = getIntent().getIntExtra("user_id", 0);
        nickname = getIntent().getStringExtra("nickname");
    }

    private void initView() {
        layout_info = (RelativeLayout) findViewById(R.id.layout_info);
        layout_noinfo = (LinearLayout) findViewById(R.id.layout_noinfo);
        tv_message = (TextView) findViewById(R.id.tv_message);
        img_refresh = (ImageView) findViewById(R.id.img_refresh);
        layout_picture = (RelativeLayout) findViewById(R.id.layout_picture);
        layout_picture_noinfo = (RelativeLayout) findViewById(R.id.layout_picture_noinfo);
        viewpager = (ViewPager) findViewById(R.id.viewpager);
        layout_pic_index = (LinearLayout) findViewById(R.id.layout_pic_index);
        tv_name = (TextView) findViewById(R.id.tv_name);
        layout_user_info = (LinearLayout) findViewById(R.id.layout_user_info);
        img_sex = (ImageView) findViewById(R.id.img_sex);
        tv_age = (TextView) findViewById(R.id.tv_age);
        tv_info = (TextView) findViewById(R.id.tv_info);
        tv_tagline = (TextView) findViewById(R.id.tv_tagline);
        img_edit_bio = (ImageView) findViewById(R.id.img_edit_bio);
        tv_bio = (TextView) findViewById(R.id.tv_bio);
        layout_male = (LinearLayout) findViewById(R.id.layout_male);
        layout_male_info = (LinearLayout) findViewById(R.id.layout_male_info);
        layout_female = (LinearLayout) findViewById(R.id.layout_female);
        layout_female_info = (LinearLayout) findViewById(R.id.layout_female_info);
        tv_looking_for = (TextView) findViewById(R.id.tv_looking_for);
        tv_date_idea = (TextView) findViewById(R.id.tv_date_idea);
        img_vip = (ImageView) findViewById(R.id.img_vip);
        img_guanzhu = (ImageView) findViewById(R.id.img_guanzhu);
        img_sixin = (ImageView) findViewById(R.id.img_sixin);
        img_xihuan = (ImageView) findViewById(R.id.img_xihuan);
        img_guanzhu.setOnClickListener(this);
        img_xihuan.setOnClickListener(this);
        img_sixin.setOnClickListener(this);
        img_refresh.setOnClickListener(this);

        // One params object gives both the photo pager area and its empty-state panel a square of
        // screen width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ScreenWidth, ScreenWidth);
        layout_picture.setLayoutParams(params);
        layout_picture_noinfo.setLayoutParams(params);

        layout_comments = (LinearLayout) findViewById(R.id.layout_comments);
        layout_comments_info = (LinearLayout) findViewById(R.id.layout_comments_info);
        tv_comment_more = (TextView) findViewById(R.id.tv_comment_more);
        tv_comment_tip = (TextView) findViewById(R.id.tv_comment_tip);
        tv_post = (TextView) findViewById(R.id.tv_post);
        et_post = (EditText) findViewById(R.id.et_post);
        tv_post.setOnClickListener(this);
        tv_comment_more.setOnClickListener(this);
    }

    private void setView() {
        // The pager is built only when photos exist. Otherwise the empty-picture panel is shown
        // instead.
        if (userInfo.photos != null && userInfo.photos.size() > 0) {
            layout_picture.setVisibility(View.VISIBLE);
            layout_picture_noinfo.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenWidth, ScreenWidth);
            viewpager.setLayoutParams(params);
            // One ImageView per photo. Picasso loads each image asynchronously and shows the
            // placeholder until it arrives.
            List<ImageView> mListViews = new ArrayList<>();
            for (int i = 0; i < userInfo.photos.size(); i++) {
                PhotoInfo model = userInfo.photos.get(i);
                ImageView imageView = new ImageView(mContext);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Picasso.with(mContext).load(model.url).placeholder(R.mipmap.card_head_default).into(imageView);
                mListViews.add(imageView);
            }
            MyViewPagerAdapter adapter = new MyViewPagerAdapter(mListViews);
            viewpager.setAdapter(adapter);//给viewPager设置适配器
            // A limit equal to the photo count keeps every page attached. The prebuilt ImageViews
            // are never destroyed and re-added while swiping.
            viewpager.setOffscreenPageLimit(userInfo.photos.size());//这里的参数是你有多少张图就填多少

            //设置viewpager界面选中索引监听
            setView_poing(userInfo.photos.size());
            viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    currentIndex = position;
                    // Redraws every dot so that only the newly selected position is black.
                    setView_poing(userInfo.photos.size());
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

        } else {
            layout_picture.setVisibility(View.GONE);
            layout_picture_noinfo.setVisibility(View.VISIBLE);
        }

        tv_name.setText(userInfo.nickname);
        if (userInfo.is_vip == 1) {
            img_vip.setVisibility(View.VISIBLE);
        } else {
            img_vip.setVisibility(View.GONE);
        }

        MemberInfo member_male = null;
        MemberInfo member_female = null;
        // Members with type 1 fill member_male and type 2 fill member_female. A later entry of the
        // same type replaces an earlier one, and other types are ignored.
        for (int i = 0; i < userInfo.members.size(); i++) {
            MemberInfo tempModel = userInfo.members.get(i);
            if (tempModel.type == 1) {
                member_male = tempModel;
            } else if (tempModel.type == 2) {
                member_female = tempModel;
            }
        }

        //根据性别重置信息
        if (userInfo.gender == 1) {//男个人
            img_sex.setImageResource(R.mipmap.icon_male);
            layout_user_info.setBackgroundResource(R.drawable.bg_banyuan_male);
            if (member_male != null) {
                tv_age.setText(MarketUtils.GetUserAgeByBirthday(member_male.birth));
            }
            layout_male.setVisibility(View.VISIBLE);
            layout_female.setVisibility(View.GONE);
            setView_member(layout_male_info, member_male);
        } else if (userInfo.gender == 2) {//女个人
            img_sex.setImageResource(R.mipmap.icon_female);
            layout_user_info.setBackgroundResource(R.drawable.bg_banyuan_female);
            if (member_female != null) {
                tv_age.setText(MarketUtils.GetUserAgeByBirthday(member_female.birth));
            }
            layout_male.setVisibility(View.GONE);
            layout_female.setVisibility(View.VISIBLE);
            setView_member(layout_female_info, member_female);
        } else if (userInfo.gender == 3) {//情侣
            img_sex.setImageResource(R.mipmap.icon_couple);
            layout_user_info.setBackgroundResource(R.drawable.bg_banyuan_couple);
            if (member_male != null && member_female != null) {
                // The couple's age is only set when both members exist. It joins the two ages with
                // a slash, for example ages 34 and 31 show as "34/31".
                tv_age.setText(MarketUtils.GetUserAgeByBirthday(member_male.birth) + "/" + MarketUtils.GetUserAgeByBirthday(member_female.birth));
            }
            layout_male.setVisibility(View.VISIBLE);
            layout_female.setVisibility(View.VISIBLE);
            setView_member(layout_male_info, member_male);
            setView_member(layout_female_info, member_female);
        }

        // Missing location parts are passed on as empty strings, not null, so
        // GetUserInfoByCondition always receives three strings.
        String country_name = "";
        String state_name = "";
        String city_name = "";
        if (userInfo.country != null) {
            country_name = userInfo.country.name;
        }
        if (userInfo.state != null) {
            state_name = userInfo.state.name;
        }
        if (userInfo.city != null) {
            city_name = userInfo.city.name;
        }
        tv_info.setText(MarketUtils.GetUserInfoByCondition(mContext, country_name, state_name, city_name));
        tv_tagline.setText(userInfo.plus.tagline);
        tv_bio.setText(userInfo.plus.bio);

        setView_lookingfor();
        tv_date_idea.setText(userInfo.plus.date_idea);

        // Only the values 0 and 1 change these icons. Any other value keeps whatever image the
        // view already had.
        if (userInfo.is_bookmarked == 0) {
            img_guanzhu.setImageResource(R.mipmap.userpage_guanzhu_off);
        } else if (userInfo.is_bookmarked == 1) {
            img_guanzhu.setImageResource(R.mipmap.userpage_guanzhu_on);
        }
        if (userInfo.is_liked == 0) {
            img_xihuan.setImageResource(R.mipmap.userpage_like_off);
        } else if (userInfo.is_liked == 1) {
            img_xihuan.setImageResource(R.mipmap.userpage_like_on);
        }

        setView_comment();
    }

    //为相应布局添加item
    private void setView_member(final LinearLayout layout, MemberInfo memberInfo) {
        LayoutInflater _mInflater = LayoutInflater.from(mContext);
        // Clearing before the null check means a missing member leaves an empty section, not the
        // details from a previous load.
        layout.removeAllViewsInLayout();
        if (memberInfo == null) {
            return;
        }
        // Inflated without a parent, so the item's root layout parameters are decided by addView
        // below.
        View convertView = _mInflater.inflate(R.layout.item_memberinfo, null);
        TextView tv_age = (TextView) convertView.findViewById(R.id.tv_age);
        TextView tv_height = (TextView) convertView.findViewById(R.id.tv_height);
        TextView tv_weight = (TextView) convertView.findViewById(R.id.tv_weight);
        TextView tv_sexual = (TextView) convertView.findViewById(R.id.tv_sexual);
        TextView tv_drink = (TextView) convertView.findViewById(R.id.tv_drink);
        TextView tv_smoke = (TextView) convertView.findViewById(R.id.tv_smoke);
        tv_age.setText(MarketUtils.GetUserAgeByBirthday(memberInfo.birth));
        tv_height.setText(MarketUtils.GetUserHeightByInt(mContext, memberInfo.height));
        tv_weight.setText(MarketUtils.GetUserWeightByInt(mContext, memberInfo.weight));
        tv_sexual.setText(MarketUtils.GetUserSexualByInt(mContext, memberInfo.sexuality));
        tv_drink.setText(MarketUtils.GetUserDrinkByInt(mContext, memberInfo.drinking));
        tv_smoke.setText(MarketUtils.GetUserSmokeByInt(mContext, memberInfo.smoking));
        layout.addView(convertView);
    }

    //设置likingfor
    private void setView_lookingfor() {
        String message = "";

        String lookfor_gender = userInfo.lookfor.dating_type;
        int min_age = userInfo.lookfor.min_age;
        int max_age = userInfo.lookfor.max_age;
        // looking_for_1 is filled with the text for dating_type, then the minimum age, then the
        // maximum age.
        message = message + String.format(mContext.getResources().getString(R.string.looking_for_1),
                MarketUtils.GetUserLike_to_meetInfo(mContext, lookfor_gender), min_age, max_age);

        String drink1 = "";
        String drink2 = "";
        String smoke1 = "";
        String smoke2 = "";
        int lookfor_drinking = userInfo.lookfor.drinking;
        // Drinking 1 picks looking_for_3, 2 picks looking_for_4, and 3 adds looking_for_5 after
        // looking_for_4. Any other value leaves both parts empty.
        if (lookfor_drinking == 1) {
            drink1 = mContext.getResources().getString(R.string.looking_for_3);
        } else if (lookfor_drinking == 2) {
            drink1 = mContext.getResources().getString(R.string.looking_for_4);
        } else if (lookfor_drinking == 3) {
            drink1 = mContext.getResources().getString(R.string.looking_for_4);
            drink2 = mContext.getResources().getString(R.string.looking_for_5);
        }

        int lookfor_smoking = userInfo.lookfor.smoking;
        // Same mapping as drinking, filling the two smoking parts.
        if (lookfor_smoking == 1) {
            smoke1 = mContext.getResources().getString(R.string.looking_for_3);
        } else if (lookfor_smoking == 2) {
            smoke1 = mContext.getResources().getString(R.string.looking_for_4);
        } else if (lookfor_smoking == 3) {
            smoke1 = mContext.getResources().getString(R.string.looking_for_4);
            smoke2 = mContext.getResources().getString(R.string.looking_for_5);
        }

        // looking_for_2 takes four string arguments in order: drink1, drink2, smoke1, smoke2.
        message = message + String.format(mContext.getResources().getString(R.string.looking_for_2), drink1, drink2, smoke1, smoke2);
        tv_looking_for.setText(message);

    }


    //为照片设置索引
    private void setView_poing(int size) {
        // Rebuilds all dots on every call. For example, size 3 with currentIndex 1 gives white,
        // black, white. Each dot has a 10 dp right margin.
        layout_pic_index.removeAllViewsInLayout();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, MarketUtils.dip2px(mContext, 10), 0);
        for (int i = 0; i < size; i++) {
            ImageView imageView = new ImageView(mContext);
            if (i == currentIndex) {
                imageView.setImageResource(R.mipmap.dian_black);
            } else {
                imageView.setImageResource(R.mipmap.dian_white);
            }
            imageView.setLayoutParams(params);
            layout_pic_index.addView(imageView);
        }
    }

    //图片缓存适配器
    public class MyViewPagerAdapter extends PagerAdapter {
        /**
         * Holds the page views built in setView. The adapter only attaches and detaches them and
         * never creates views itself.
         */
        private List<ImageView> mListViews;

        public MyViewPagerAdapter(List<ImageView> mListViews) {
            this.mListViews = mListViews;//构造方法，参数是我们的页卡，这样比较方便。
        }

        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager) arg0).removeView(mListViews.get(arg1));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view itself is returned as the page key, which is why isViewFromObject compares
            // by identity.
            container.addView(mListViews.get(position), 0);//添加页卡
            return mListViews.get(position);//返回该view对象，作为key和该对象对应
        }

        @Override
        public int getCount() {
            // The page count is fixed at construction. A refetch creates a new adapter rather than
            // changing this list.
            return mListViews.size();//返回页卡的数量
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }


    }

    //设置评论
    private void setView_comment() {
        // Comments come embedded in the profile response. A missing wrapper, a missing list or an
        // empty list all show the tip text instead.
        if (userInfo.comments != null && userInfo.comments.comments != null) {
            if (userInfo.comments.comments.size() > 0) {
                layout_comments.setVisibility(View.VISIBLE);
                tv_comment_tip.setVisibility(View.GONE);
                LayoutInflater _mInflater = LayoutInflater.from(this);
                // Cleared before re-adding, so a refetch after posting a comment does not
                // duplicate the earlier rows.
                layout_comments_info.removeAllViewsInLayout();

                for (int i = 0; i < userInfo.comments.comments.size(); i++) {
                    final CommentInfo model = userInfo.comments.comments.get(i);
                    View convertView = _mInflater.inflate(R.layout.item_user_comment, null);
                    LinearLayout layout_item = (LinearLayout) convertView.findViewById(R.id.layout_item);
                    ImageView img_head = (ImageView) convertView.findViewById(R.id.img_head);
                    TextView tv_comment = (TextView) convertView.findViewById(R.id.tv_comment);

                    // The avatar is loaded only when the commenter exists and has a non-empty
                    // photo_url. Otherwise the row keeps the layout's default image.
                    if (model.user != null && !model.user.photo_url.equals("")) {
                        Picasso.with(mContext).load(model.user.photo_url).placeholder(R.mipmap.head_default).transform(new CircleTransform()).into(img_head);
                    }
                    // Both the nickname and the comment pass through htmlText, so their characters
                    // show as text inside the markup that Html.fromHtml parses.
                    String tempComment = "<font color='#232220'>" + (model.user == null ? "" : htmlText(model.user.nickname)) + "</font>      " + htmlText(model.comment);
                    tv_comment.setText(Html.fromHtml(tempComment));

                    layout_item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Rows without a user do nothing. An account with status 1 gets a
                            // toast instead of a page.
                            if (model.user == null) {
                                return;
                            }
                            if (model.user.status == 1) {
                                Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
                            } else {
                                // No page opens when the commenter's user_id equals the "user_id"
                                // int read from sp (default 0). Otherwise a new instance of this
                                // activity is stacked for the commenter.
                                if (sp.getInt("user_id", 0) != model.user.user_id) {//防止查看自己的信息
                                    Intent intent = new Intent();
                                    intent.setClass(mContext, ActivityUserHomePage.class);
                                    intent.putExtra("user_id", model.user.user_id);
                                    intent.putExtra("nickname", model.user.nickname);
                                    startActivity(intent);
                                }
                            }
                        }
                    });
                    layout_comments_info.addView(convertView);
                }
                // The "more" link appears only when the server's total exceeds 5. For example, a
                // total of 8 shows it and a total of 5 hides it.
                if (userInfo.comments.total > 5) {
                    tv_comment_more.setVisibility(View.VISIBLE);
                } else {
                    tv_comment_more.setVisibility(View.GONE);
                }

            } else {
                layout_comments.setVisibility(View.GONE);
                tv_comment_tip.setVisibility(View.VISIBLE);
            }

        } else {
            layout_comments.setVisibility(View.GONE);
            tv_comment_tip.setVisibility(View.VISIBLE);
        }
    }

    private static String htmlText(String text) {
        // Escapes HTML special characters. A null input becomes the literal text "null".
        return text == null ? "null" : TextUtils.htmlEncode(text);
    }

    //根据id获取用户信息
    private void GetUserInfoById() {
        //重复获取不显示加载弹窗
        if (showLoad && dialog_loading != null) {
            // Only the loading dialog is gated by showLoad. The request is sent either way.
            dialog_loading.create().show();
        }

        // The request is queued asynchronously. The callbacks below run later and switch between
        // the info panel and the no-data panel.
        ApiClient.getApiService().getUserInfoById(token, user_id, 1).enqueue(new BaseCallback<UserInfo>() {
            @Override
            protected void onSuccess(Call<Result<UserInfo>> call, UserInfo data) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                userInfo = data;
                layout_info.setVisibility(View.VISIBLE);
                layout_noinfo.setVisibility(View.GONE);
                // setView runs only after userInfo is assigned, because every part of it reads
                // userInfo.
                setView();
            }

            @Override
            protected void onFail(Call<Result<UserInfo>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfo>> response) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                layout_info.setVisibility(View.GONE);
                layout_noinfo.setVisibility(View.VISIBLE);
                // The no-data panel includes img_refresh, whose click calls this method again.
                tv_message.setText(getResources().getString(R.string.no_data));
            }
        });
    }

    //屏蔽某用户
    private void BlockUser() {
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }
        // On success the flag becomes 1, so the next block broadcast from the popup calls
        // UnBlockUser.
        ApiClient.getApiService().blockUser(token, user_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();
                userInfo.is_blocked = 1;
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                // After the dialog is closed, the base callback's default failure handling takes
                // over. userInfo is left unchanged.
                super.onFail(call, t, response);
            }
        });
    }

    //取消屏蔽某用户
    private void UnBlockUser() {
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }
        ApiClient.getApiService().unblockUser(token, user_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();
                // Resetting the flag to 0 makes the next block broadcast call BlockUser again.
                userInfo.is_blocked = 0;
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                super.onFail(call, t, response);
            }
        });
    }

    //举报用户
    private void ReportUser() {
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }
        // Report changes no local state, so the same user can be reported again from the popup.
        ApiClient.getApiService().reportUser(token, user_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                super.onFail(call, t, response);
            }
        });
    }

    //like
    private void LikeUser() {
        // No loading dialog is shown here. On success the flag and icon switch to liked. The code
        // has no path back to unliked, and onClick only shows a toast once liked.
        ApiClient.getApiService().likeUser(token, user_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                userInfo.is_liked = 1;
                img_xihuan.setImageResource(R.mipmap.userpage_like_on);
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                super.onFail(call, t, response);
            }
        });
    }

    //bookmark
    private void BookMarkUser() {
        // img_guanzhu is disabled while the request is pending, which blocks a second request.
        // Both callbacks turn it back on.
        img_guanzhu.setClickable(false);
        ApiClient.getApiService().bookmarkUser(token, user_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                img_guanzhu.setClickable(true);
                userInfo.is_bookmarked = 1;
                img_guanzhu.setImageResource(R.mipmap.userpage_guanzhu_on);

                //通知更新bookmark列表
                Intent intent = new Intent();
                // Sent after the flag and icon are updated, whether bookmarking or unbookmarking.
                intent.setAction("com.syvetor.swindr.refreshbookmarklist");
                mContext.sendBroadcast(intent);
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                img_guanzhu.setClickable(true);
                super.onFail(call, t, response);
            }
        });
    }

    //unbookmark
    private void UnBookMarkUser() {
        // Mirrors BookMarkUser: img_guanzhu is disabled until either callback runs, and success
        // sets the flag back to 0.
        img_guanzhu.setClickable(false);
        ApiClient.getApiService().unbookmarkUser(token, user_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                img_guanzhu.setClickable(true);
                userInfo.is_bookmarked = 0;
                img_guanzhu.setImageResource(R.mipmap.userpage_guanzhu_off);

                //通知更新bookmark列表
                Intent intent = new Intent();
                intent.setAction("com.syvetor.swindr.refreshbookmarklist");
                mContext.sendBroadcast(intent);
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                img_guanzhu.setClickable(true);
                super.onFail(call, t, response);
            }
        });
    }

    //comment
    private void SendComment(String comment) {
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }
        // On success the page is refetched, so the new comment appears through setView_comment
        // rather than being added locally.
        ApiClient.getApiService().postComment(token, comment, user_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                // Set before the refetch so that it runs without a second loading dialog. It stays
                // false for any later refreshes on this page.
                showLoad = false;
                et_post.setText("");
                GetUserInfoById();
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                super.onFail(call, t, response);
            }
        });
    }

    /**
     * 点击左侧按钮
     */
    @Override
    public void TopLeftButtonClick() {
        finish();
    }

    /**
     * 对应返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bReturn = true;
        // The back key finishes the page and returns true, which consumes the event. All other
        // keys go to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        } else {
            bReturn = super.onKeyDown(keyCode, event);
        }
        return bReturn;
    }

    /**
     * 点击右侧按钮
     */
    @Override
    public void TopRightButtonClick() {
        // The popup is available only once a profile has loaded. It receives is_blocked and sends
        // its choices back through the broadcasts handled by MyBroadcastReciver.
        if (userInfo != null) {
            PopWindow_OperateUser pop = new PopWindow_OperateUser(ActivityUserHomePage.this, userInfo.is_blocked);
            pop.showPopupWindow(layout_bottom);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == img_xihuan) {
            // The confirmation dialog appears only while is_liked is 0. LikeUser runs only after
            // the positive button is pressed.
            if (userInfo.is_liked == 0) {
                Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
                builder.setCannel(true);
                builder.setTitle(getResources().getString(R.string.like_tip));
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        LikeUser();
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            } else {
                Toast.makeText(mContext, getResources().getString(R.string.like_tip_1), Toast.LENGTH_SHORT).show();
            }
        } else if (v == img_guanzhu) {
            // is_bookmarked 0 confirms and calls BookMarkUser, 1 confirms and calls
            // UnBookMarkUser. Any other value ignores the click.
            if (userInfo.is_bookmarked == 0) {
                Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
                builder.setCannel(true);
                builder.setTitle(getResources().getString(R.string.bookmark_tip));
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        BookMarkUser();
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            } else if (userInfo.is_bookmarked == 1) {
                Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
                builder.setCannel(true);
                builder.setTitle(getResources().getString(R.string.unbookmark_tip));
                builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UnBookMarkUser();
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }

        } else if (v == img_sixin) {
            Intent intent = new Intent();
            intent.setClass(mContext, ActivityMessage.class);
            // ActivityMessage receives the id from userInfo, not the intent's user_id. photo_url
            // is added only when at least one photo exists, using the first one.
            intent.putExtra("user_id", userInfo.user_id);
            intent.putExtra("nickname", userInfo.nickname);
            if (userInfo.photos != null && userInfo.photos.size() > 0) {
                intent.putExtra("photo_url", userInfo.photos.get(0).url);
            }
            intent.putExtra("is_vip", userInfo.is_vip);
            intent.putExtra("is_other_side_sent", userInfo.is_other_side_sent);
            startActivity(intent);
        } else if (v == img_refresh) {
            GetUserInfoById();
        } else if (v == tv_post) {
            // The text is trimmed before checking. For example, "  hi  " is sent as "hi",
            // whitespace only gives the empty toast, and 201 characters or more are rejected while
            // 200 pass.
            String comment = et_post.getEditableText().toString().trim();
            if (comment.equals("")) {
                Toast.makeText(mContext, getResources().getString(R.string.comments_empty_tip), Toast.LENGTH_SHORT).show();
            } else if (comment.length() > 200) {
                Toast.makeText(mContext, getResources().getString(R.string.comments_length_tip), Toast.LENGTH_SHORT).show();
            } else {
                SendComment(comment);
            }
        } else if (v == tv_comment_more) {
            Intent intent = new Intent();
            intent.setClass(ActivityUserHomePage.this, ActivityComment.class);
            // Uses the user_id from the launching intent, so this works without reading userInfo.
            intent.putExtra("user_id", user_id);
            startActivity(intent);
        }
    }
}
