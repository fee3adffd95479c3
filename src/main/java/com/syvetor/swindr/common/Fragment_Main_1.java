/*
 * Runs the main screen as two tabs. The people tab shows search results either as a stack of
 * swipeable cards or as a two-column paged list, and the moments tab shows a paged feed. Each view
 * loads through ApiClient, and the people queries use the filter held in searchFilterInfo; the
 * async callbacks then switch between a content panel and an empty panel. index_top picks the tab,
 * index picks card or list, and the flashtype_* fields tell each loader whether to reuse held
 * data, force a reload, append a page or replace from page 1. onCreateView must load the filter
 * and the saved mode before setView_Top starts the first request.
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
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.swindr.R;
import com.syvetor.swindr.activity.ActivityMessage;
import com.syvetor.swindr.activity.ActivityPostMoment;
import com.syvetor.swindr.activity.ActivitySearchFilter;
import com.syvetor.swindr.activity.ActivityUserHomePage;
import com.syvetor.swindr.dbutils.DbSearchFilter;
import com.syvetor.swindr.model.BuzzInfo;
import com.syvetor.swindr.model.BuzzInfoList;
import com.syvetor.swindr.model.MemberInfo;
import com.syvetor.swindr.model.SearchFilterInfo;
import com.syvetor.swindr.model.UserInfo;
import com.syvetor.swindr.model.UserInfoList;
import com.syvetor.swindr.net.ApiClient;
import com.syvetor.swindr.net.BaseCallback;
import com.syvetor.swindr.net.Result;
import com.syvetor.swindr.recyclerview.SwipeRecyclerView;
import com.syvetor.swindr.recyclerview.SwipeRecyclerViewAdapter;
import com.syvetor.swindr.utils.CircleTransform;
import com.syvetor.swindr.utils.DoubleUtils;
import com.syvetor.swindr.utils.MarketUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The fragment is its own click listener for every header and card button and the refresh-and-load
 * listener for both SwipeRecyclerViews. onClick, onRefresh and onUpLoad therefore all branch on
 * index_top and index to find which view they act on.
 */
public class Fragment_Main_1 extends Fragment implements View.OnClickListener, SwipeRecyclerView.OnRefreshAndLoadListener {

    private Context mContext;
    /**
     * Holds the "setting" preferences. The token, user_id and lookfor_dating_type are read from
     * them, and the card/list choice is saved under main_index.
     */
    private SharedPreferences sp;
    /**
     * Read once in onCreateView and passed as the first argument of every ApiClient call in this
     * class; a missing key yields the getString default.
     */
    private String token;
    /**
     * Shown only on first loads of cards and list (flashtype 1). Forced reloads use the spinning
     * refresh icon or the pull indicator, and the callbacks close the dialog through DialogStop.
     */
    private Dialog_Loading_1.Builder dialog_loading_1;
    private SharedPreferences.Editor editor;
    /**
     * Display width in pixels, read once in onCreateView. MyAdapter and UserInfoAdapter derive
     * their square picture sizes from it when each adapter is created.
     */
    private int ScreenWidth;
    private DbSearchFilter dbSearchFilter;
    /**
     * The current search filter. Every people query sends its show-me value, country, state and
     * city ids, age range and activity. It is replaced when the search broadcast arrives, and the
     * new values apply from the next request.
     */
    private SearchFilterInfo searchFilterInfo;

    /**
     * Top tab: 1 is the people tab with its card or list mode, 2 is moments. It is not persisted,
     * so each new view starts on the people tab.
     */
    private int index_top = 1;
    /**
     * People mode: 1 is the card stack, 2 is the two-column list. It is restored from main_index
     * in onCreateView and saved again on each toggle.
     */
    private int index = 1;
    /**
     * Registered in onCreateView and unregistered in onDestroyView, so it receives broadcasts only
     * while this fragment has a view.
     */
    private MyBroadcastReciver myReceiver;

    //第一行
    private TextView tv_top_left, tv_top_right;
    private LinearLayout layout_left_info, layout_right_info;
    private ImageView img_top_left,img_top_right;

    private LinearLayout layout_card, layout_list;
    //卡片
    private RelativeLayout layout_card_info;
    private LinearLayout layout_card_noinfo;
    private RecyclerView recyclerView;
    private ImageView img_refresh_card, img_like_no, img_like;
    /**
     * Cards still waiting to be swiped. The swipe listener removes each swiped user. A first-load
     * SearchUserMain asks the server only when this is null or empty.
     */
    private List<UserInfo> userInfos_card;
    /**
     * Rebuilt by setView_pic for each new card adapter. The like and no-like buttons call into it
     * to move the top card off the stack.
     */
    private SwipeCardCallback swipeCardCallback;

    /**
     * page_card is only ever set to 1, here and in onRefresh, so card queries always ask for the
     * first page of per_page users. flashtype_card is 1 for a first load that may reuse held cards
     * and 2 for a forced reload.
     */
    private int page_card = 1, per_page = 20, flashtype_card = 1;

    //列表
    private LinearLayout layout_list_info, layout_list_noinfo;
    private ImageView img_refresh_list;
    private SwipeRefreshLayout mSwipeRefreshWidget;
    private WrapContentLinearLayoutManager mLayoutManager;
    private SwipeRecyclerView listview;
    /**
     * Flat list of users in server order. Load-more appends to it, and initData regroups it into
     * userInfos_list for display.
     */
    private List<UserInfo> userInfoVec;
    private UserInfoAdapter userInfoAdapter;
    /**
     * True while a list refresh or load-more request is in flight. The list's touch listener
     * swallows touches until a callback resets it.
     */
    private boolean mIsRefreshing = false;
    /**
     * page_list counts the pages asked for so far. total_list is the server's total, which the
     * footer compares with userInfoVec.size(). flashtype_list is 1 for a first load, 3 to append
     * the next page and 4 to replace from page 1.
     */
    private int page_list = 1, flashtype_list = 1, total_list;

    //列表数据逻辑
    private List<Pair<UserInfo, UserInfo>> userInfos_list;

    //时刻
    private LinearLayout layout_noinfo_moment;
    private ImageView img_refresh_moment;
    private SwipeRefreshLayout mSwipeRefreshWidget_moment;
    private WrapContentLinearLayoutManager mLayoutManager_moment;
    private SwipeRecyclerView listview_moment;
    /**
     * Feed items in server order. A type 3 load appends to it and a type 4 load replaces it; each
     * item is one row of MomentInfoAdapter.
     */
    private List<BuzzInfo> momentInfoList;
    private MomentInfoAdapter momentInfoAdapter;
    private boolean mIsRefreshing_moment = false;
    /**
     * These follow the same scheme as the list fields: page_moment counts pages asked for,
     * total_moment is compared with the held count, and flashtype_moment uses 1, 3 or 4.
     */
    private int page_moment = 1, per_page_moment = 20, flashtype_moment = 1, total_moment;

    /**
     * Turns the empty panel into a busy indicator for a reload. It hides the content of the
     * current tab or mode, shows that mode's empty panel and spins its refresh icon. The panel is
     * chosen from index_top and index at call time; EndTurnRound reads the same fields when the
     * answer arrives.
     */
    private void StartTurnRound() {
        if (index_top == 1) {
            if (index == 1) {
                layout_card_info.setVisibility(View.GONE);
                layout_card_noinfo.setVisibility(View.VISIBLE);

                // A LinearInterpolator keeps the rotation at constant speed instead of easing in
                // and out on each turn of the turnaround animation.
                Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.turnaround);
                LinearInterpolator lin = new LinearInterpolator();
                operatingAnim.setInterpolator(lin);
                img_refresh_card.startAnimation(operatingAnim);
            } else if (index == 2) {
                layout_list_info.setVisibility(View.GONE);
                layout_list_noinfo.setVisibility(View.VISIBLE);

                Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.turnaround);
                LinearInterpolator lin = new LinearInterpolator();
                operatingAnim.setInterpolator(lin);
                img_refresh_list.startAnimation(operatingAnim);
            }
        } else if (index_top == 2) {
            mSwipeRefreshWidget_moment.setVisibility(View.GONE);
            layout_noinfo_moment.setVisibility(View.VISIBLE);

            Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.turnaround);
            LinearInterpolator lin = new LinearInterpolator();
            operatingAnim.setInterpolator(lin);
            img_refresh_moment.startAnimation(operatingAnim);
        }
    }

    /**
     * Only stops the spin. The success or failure callback then decides whether the content or the
     * empty panel is shown.
     */
    private void EndTurnRound() {
        if (index_top == 1) {
            if (index == 1) {
                img_refresh_card.clearAnimation();
            } else if (index == 2) {
                img_refresh_list.clearAnimation();
            }
        } else if (index_top == 2) {
            img_refresh_moment.clearAnimation();
        }
    }

    /**
     * Rebuilds userInfos_list from scratch on every call, so it works after both a full replace
     * and an append of userInfoVec. For 5 users the rows are (0,1), (2,3) and (4,null).
     */
    private void initData() {
        userInfos_list = new ArrayList<>();

        int tempNum = 0;

        // Math.ceil rounds the quotient from DoubleUtils.div up to a whole row count, so a last
        // odd user still gets its own row.
        int roundNum = (int) Math.ceil(DoubleUtils.div(userInfoVec.size(), 2));

        for (int i = 0; i < roundNum; i++) {
            UserInfo model_left = null, model_right = null;
            // An index past the end throws and is swallowed, which leaves that side of the pair
            // null. The adapter then makes that card invisible.
            try {
                model_left = userInfoVec.get(tempNum * 2);
            } catch (Exception e) {

            }

            try {
                model_right = userInfoVec.get(tempNum * 2 + 1);
            } catch (Exception e) {

            }
            // Pair.create keeps references to the same UserInfo objects as userInfoVec, so
            // LikeUser's is_liked update on a pair side is the same object the adapter binds.
            userInfos_list.add(Pair.create(model_left, model_right));

            tempNum++;
        }
    }

    /**
     * Order matters here. The receiver is registered first, initView binds every view before
     * anything touches it, and initFilterData fills searchFilterInfo before any query reads it.
     * index is read from preferences before setView_Top, so the saved card or list mode is what
     * loads first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getContext();

        sp = mContext.getSharedPreferences("setting",
                Context.MODE_PRIVATE);

        token = sp.getString("token", "");

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        // Display.getWidth gives the default display's width in pixels, which later sizes the
        // adapters' square photos.
        ScreenWidth = wm.getDefaultDisplay().getWidth();

        dialog_loading_1 = new Dialog_Loading_1.Builder(mContext);
        // setCannel(false) is set on the builder before any show. The loaders close the dialog
        // themselves through DialogStop in both their success and failure callbacks.
        dialog_loading_1.setCannel(false);

        // One receiver handles both actions: search reloads the filter and refreshes, and
        // refresh_moment only refreshes.
        myReceiver = new MyBroadcastReciver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.syvetor.swindr.search");
        intentFilter.addAction("com.syvetor.swindr.refresh_moment");
        mContext.registerReceiver(myReceiver, intentFilter);

        View view = inflater.inflate(R.layout.fragment_main_1,
                container, false);
        initView(view);

        // The filter database helper must exist before initFilterData reads or seeds the row for
        // this user.
        dbSearchFilter = new DbSearchFilter(mContext);
        initFilterData();

        // The default of 1 opens the card stack when no mode has been saved yet.
        index = sp.getInt("main_index", 1);

        setView_Top();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Pairs with registerReceiver in onCreateView. Unregistering here stops broadcasts from
        // reaching a fragment whose views are gone.
        mContext.unregisterReceiver(myReceiver);

        super.onDestroyView();
    }

    /**
     * Binds the header, card, list and moment views. It also sets up both SwipeRecyclerViews with
     * identical pull indicators, linear layout managers and touch locks.
     */
    private void initView(View view) {
        tv_top_left = (TextView) view.findViewById(R.id.tv_top_left);
        tv_top_right = (TextView) view.findViewById(R.id.tv_top_right);
        layout_left_info = (LinearLayout) view.findViewById(R.id.layout_left_info);
        layout_right_info = (LinearLayout) view.findViewById(R.id.layout_right_info);
        img_top_left = (ImageView) view.findViewById(R.id.img_top_left);
        img_top_right = (ImageView) view.findViewById(R.id.img_top_right);

        layout_card = (LinearLayout) view.findViewById(R.id.layout_card);
        layout_list = (LinearLayout) view.findViewById(R.id.layout_list);
        //卡片
        layout_card_info = (RelativeLayout) view.findViewById(R.id.layout_card_info);
        layout_card_noinfo = (LinearLayout) view.findViewById(R.id.layout_card_noinfo);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        img_like_no = (ImageView) view.findViewById(R.id.img_like_no);
        img_like = (ImageView) view.findViewById(R.id.img_like);
        img_refresh_card = (ImageView) view.findViewById(R.id.img_refresh_card);

        // Every one of these clicks goes to onClick, which tells them apart by comparing the
        // clicked view with these fields.
        tv_top_left.setOnClickListener(this);
        tv_top_right.setOnClickListener(this);
        img_top_left.setOnClickListener(this);
        img_top_right.setOnClickListener(this);
        img_like_no.setOnClickListener(this);
        img_like.setOnClickListener(this);
        img_refresh_card.setOnClickListener(this);

        // The card RecyclerView uses OverLayCardLayoutManager, with a top offset of 30dp converted
        // through dip2px.
        OverLayCardLayoutManager layoutManager = new OverLayCardLayoutManager(mContext);
        layoutManager.setTopOffset(MarketUtils.dip2px(mContext, 30));
        recyclerView.setLayoutManager(layoutManager);

        //列表
        layout_list_info = (LinearLayout) view.findViewById(R.id.layout_list_info);
        layout_list_noinfo = (LinearLayout) view.findViewById(R.id.layout_list_noinfo);
        img_refresh_list = (ImageView) view.findViewById(R.id.img_refresh_list);
        img_refresh_list.setOnClickListener(this);

        mSwipeRefreshWidget = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_widget);
        listview = (SwipeRecyclerView) view.findViewById(R.id.listview);

        mSwipeRefreshWidget.setColorSchemeResources(R.color.color1, R.color.color2,
                R.color.color3, R.color.color4);
        // The pull circle starts at -50 and rests 50dp below the top, with the dp value converted
        // to pixels by TypedValue.applyDimension.
        mSwipeRefreshWidget.setProgressViewOffset(true, -50, (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
                        .getDisplayMetrics()));
        mSwipeRefreshWidget.setSize(SwipeRefreshLayout.DEFAULT);

        // Hands both the SwipeRefreshLayout and this fragment to the list, so its refresh and
        // load-more events arrive in onRefresh and onUpLoad.
        listview.setOnRefreshAndLoadListener(mSwipeRefreshWidget, this);

        listview.setHasFixedSize(true);

        mLayoutManager = new WrapContentLinearLayoutManager(mContext,
                LinearLayoutManager.VERTICAL, false);
        listview.setLayoutManager(mLayoutManager);
        listview.setItemAnimator(new DefaultItemAnimator());

        // Returning true consumes each touch while a list request runs, so the list cannot be
        // scrolled or tapped until a callback resets mIsRefreshing. Returning false lets the list
        // handle the touch normally.
        listview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mIsRefreshing) {
                    return true;
                }

                return false;
            }
        });

        //时刻
        layout_noinfo_moment = (LinearLayout) view.findViewById(R.id.layout_noinfo_moment);
        img_refresh_moment = (ImageView) view.findViewById(R.id.img_refresh_moment);
        img_refresh_moment.setOnClickListener(this);

        mSwipeRefreshWidget_moment = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_widget_moment);
        listview_moment = (SwipeRecyclerView) view.findViewById(R.id.listview_moment);

        mSwipeRefreshWidget_moment.setColorSchemeResources(R.color.color1, R.color.color2,
                R.color.color3, R.color.color4);
        mSwipeRefreshWidget_moment.setProgressViewOffset(true, -50, (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
                        .getDisplayMetrics()));
        mSwipeRefreshWidget_moment.setSize(SwipeRefreshLayout.DEFAULT);

        // The moment list reports to the same onRefresh and onUpLoad as the people list. Those
        // methods tell the two apart only by index_top.
        listview_moment.setOnRefreshAndLoadListener(mSwipeRefreshWidget_moment, this);

        listview_moment.setHasFixedSize(true);

        mLayoutManager_moment = new WrapContentLinearLayoutManager(mContext,
                LinearLayoutManager.VERTICAL, false);
        listview_moment.setLayoutManager(mLayoutManager_moment);
        listview_moment.setItemAnimator(new DefaultItemAnimator());

        // Locks the moment list while mIsRefreshing_moment is set, in the same way as the people
        // list lock.
        listview_moment.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mIsRefreshing_moment) {
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Loads the saved filter for the stored user_id. If none exists, a default row is built and
     * inserted, so the later read in MyBroadcastReciver finds it too.
     */
    private void initFilterData() {
        searchFilterInfo = dbSearchFilter.selectInfoByUserId(sp.getInt("user_id", 0));

        if (searchFilterInfo == null) {
            searchFilterInfo = new SearchFilterInfo();
            searchFilterInfo.user_id = sp.getInt("user_id", 0);
            // The show-me value comes from the lookfor_dating_type preference, falling back to
            // "111". The other defaults span ages 18 to 99, use country id "0" named "Anywhere",
            // and leave state and city blank.
            searchFilterInfo.filter_showme = sp.getString("lookfor_dating_type", "111");
            searchFilterInfo.filter_min_age = 18;
            searchFilterInfo.filter_max_age = 99;
            searchFilterInfo.filter_activity = 0;
            searchFilterInfo.country_id = "0";
            searchFilterInfo.country_name = "Anywhere";
            searchFilterInfo.country_iso = "anywhere";
            searchFilterInfo.state_id = "";
            searchFilterInfo.state_name = "";
            searchFilterInfo.city_id = "";
            searchFilterInfo.city_name = "";

            // Inserting the default row right away means this fragment always has a stored filter
            // for this user after the first run.
            dbSearchFilter.insertSearchFilter(searchFilterInfo);
        }
    }

    /**
     * Styles the two header tabs as on and off and swaps the left and right info areas. It sets
     * the right header icon to the filter or the post-moment image, then loads the chosen tab:
     * setView for people, QueryMoment for moments.
     */
    private void setView_Top() {
        if (index_top == 1) {
            tv_top_left.setBackgroundResource(R.drawable.top_bg_left_on);
            tv_top_right.setBackgroundResource(R.drawable.top_bg_right_off);

            tv_top_left.setTextColor(getResources().getColor(R.color.white));
            tv_top_right.setTextColor(getResources().getColor(R.color.textcolor_blue));

            layout_left_info.setVisibility(View.VISIBLE);
            layout_right_info.setVisibility(View.GONE);

            img_top_left.setVisibility(View.VISIBLE);
            img_top_right.setImageResource(R.mipmap.main_top_fiter);

            setView();
        } else if (index_top == 2) {
            tv_top_left.setBackgroundResource(R.drawable.top_bg_left_off);
            tv_top_right.setBackgroundResource(R.drawable.top_bg_right_on);

            tv_top_left.setTextColor(getResources().getColor(R.color.textcolor_blue));
            tv_top_right.setTextColor(getResources().getColor(R.color.white));

            layout_left_info.setVisibility(View.GONE);
            layout_right_info.setVisibility(View.VISIBLE);

            // INVISIBLE rather than GONE keeps the card/list toggle's space in the header while
            // the moments tab is shown.
            img_top_left.setVisibility(View.INVISIBLE);
            img_top_right.setImageResource(R.mipmap.main_top_moment);

            QueryMoment();
        }
    }

    /**
     * Shows the card or the list container for index and relabels the left tab and its toggle
     * icon. It then calls that mode's loader, which with flashtype 1 sends a request only when
     * nothing is held.
     */
    private void setView() {
        // Reset on every switch, as for moments, so a held mode is not loaded again.
        flashtype_card = flashtype_list = 1;
        if (index == 1) {
            layout_card.setVisibility(View.VISIBLE);
            layout_list.setVisibility(View.GONE);

            tv_top_left.setText(mContext.getResources().getString(R.string.spark));
            img_top_left.setImageResource(R.mipmap.main_top_card);

            SearchUserMain();
        } else if (index == 2) {
            layout_card.setVisibility(View.GONE);
            layout_list.setVisibility(View.VISIBLE);

            tv_top_left.setText(mContext.getResources().getString(R.string.list));
            img_top_left.setImageResource(R.mipmap.main_top_list);

            SearchUserList();
        }
    }

    /**
     * Both branches send the same query, built from searchFilterInfo with page_card and per_page.
     * Type 1 uses the modal dialog and skips the request while cards are held. Type 2 always asks
     * and uses the spinning icon as its busy indicator.
     */
    private void SearchUserMain() {
        if (flashtype_card == 1) {
            // A null or empty card list means a first load is needed; held cards are kept across
            // switches between tabs and modes.
            if (userInfos_card == null || userInfos_card.size() <= 0) {
                if (dialog_loading_1 != null) {
                    dialog_loading_1.create().show();
                }

                ApiClient.getApiService().searchUserMain(
                        token,
                        searchFilterInfo.filter_showme,
                        searchFilterInfo.country_id,
                        searchFilterInfo.state_id,
                        searchFilterInfo.city_id,
                        searchFilterInfo.filter_min_age,
                        searchFilterInfo.filter_max_age,
                        searchFilterInfo.filter_activity,
                        page_card,
                        per_page).enqueue(new BaseCallback<UserInfoList>() {
                    @Override
                    protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
                        if (dialog_loading_1 != null) {
                            dialog_loading_1.DialogStop();
                        }

                        // A null body leaves the panels as they were. A non-null body replaces the
                        // held cards, and when the new list is empty the empty panel is shown.
                        if (data != null) {
                            userInfos_card = data.users;

                            if (userInfos_card != null && userInfos_card.size() > 0) {
                                layout_card_info.setVisibility(View.VISIBLE);
                                layout_card_noinfo.setVisibility(View.GONE);

                                // setView_pic installs a new adapter and swipe helper over the
                                // fresh userInfos_card.
                                setView_pic();
                            } else {
                                layout_card_info.setVisibility(View.GONE);
                                layout_card_noinfo.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    protected void onFail(Call<Result<UserInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfoList>> response) {
                        if (dialog_loading_1 != null) {
                            dialog_loading_1.DialogStop();
                        }

                        // On failure only the panels change; userInfos_card keeps whatever it
                        // held.
                        layout_card_info.setVisibility(View.GONE);
                        layout_card_noinfo.setVisibility(View.VISIBLE);
                    }
                });
            } else if (recyclerView.getAdapter() == null) {
                // A new view of held cards: show them there.
                setView_pic();
            }
        } else if (flashtype_card == 2) {
            // Forced reload: the empty panel shows with its refresh icon spinning until
            // EndTurnRound stops it in either callback.
            StartTurnRound();

            ApiClient.getApiService().searchUserMain(
                    token,
                    searchFilterInfo.filter_showme,
                    searchFilterInfo.country_id,
                    searchFilterInfo.state_id,
                    searchFilterInfo.city_id,
                    searchFilterInfo.filter_min_age,
                    searchFilterInfo.filter_max_age,
                    searchFilterInfo.filter_activity,
                    page_card,
                    per_page).enqueue(new BaseCallback<UserInfoList>() {
                @Override
                protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
                    EndTurnRound();

                    if (data != null) {
                        userInfos_card = data.users;

                        if (userInfos_card != null && userInfos_card.size() > 0) {
                            layout_card_info.setVisibility(View.VISIBLE);
                            layout_card_noinfo.setVisibility(View.GONE);

                            setView_pic();
                        } else {
                            layout_card_info.setVisibility(View.GONE);
                            layout_card_noinfo.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                protected void onFail(Call<Result<UserInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfoList>> response) {
                    EndTurnRound();

                    layout_card_info.setVisibility(View.GONE);
                    layout_card_noinfo.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Sends a like for user_id. user_id is final so the anonymous callback can read it when the
     * answer arrives.
     */
    private void LikeUser(final int user_id) {
        ApiClient.getApiService().likeUser(
                token, user_id
        ).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                // Only list mode mirrors the like locally. In card mode the swiped card has
                // already been removed from userInfos_card before this callback runs.
                if (index == 2) {
                    for (int i = 0; i < userInfos_list.size(); i++) {
                        Pair<UserInfo, UserInfo> userInfoPair = userInfos_list.get(i);
                        UserInfo model_1 = userInfoPair.first;
                        // Marks the first pair side whose user_id matches and stops the search.
                        // The following notifyDataSetChanged rebinds the rows, so that user's
                        // heart switches to main_list_like_yes.
                        if (model_1 != null && model_1.user_id == user_id) {
                            model_1.is_liked = 1;
                            break;
                        } else {
                            UserInfo model_2 = userInfoPair.second;
                            if (model_2 != null && model_2.user_id == user_id) {
                                model_2.is_liked = 1;
                                break;
                            }
                        }
                    }
                    if (userInfoAdapter != null) {
                        userInfoAdapter.notifyDataSetChanged();
                    }
                }

                // The refreshlikelist broadcast goes out after every successful like from either
                // mode, for any receiver registered for that action.
                Intent intent = new Intent();
                intent.setAction("com.syvetor.swindr.refreshlikelist");
                mContext.sendBroadcast(intent);
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {

            }
        });
    }

    /**
     * Loads the people list. Type 1 is a first load that reuses held users; the callbacks clear
     * the touch lock and the pull indicator, then either rebuild the rows or append to them.
     */
    private void SearchUserList() {
        if (flashtype_list == 1) {
            // Held users are shown again without a request; only a null or empty userInfoVec
            // triggers the first load.
            if (userInfoVec == null || userInfoVec.size() <= 0) {
                if (dialog_loading_1 != null) {
                    dialog_loading_1.create().show();
                }

                ApiClient.getApiService().searchUserMainList(
                        token,
                        searchFilterInfo.filter_showme,
                        searchFilterInfo.country_id,
                        searchFilterInfo.state_id,
                        searchFilterInfo.city_id,
                        searchFilterInfo.filter_min_age,
                        searchFilterInfo.filter_max_age,
                        searchFilterInfo.filter_activity,
                        page_list,
                        per_page).enqueue(new BaseCallback<UserInfoList>() {
                    @Override
                    protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
                        if (dialog_loading_1 != null) {
                            dialog_loading_1.DialogStop();
                        }

                        // Both callbacks reset the touch lock and the pull indicator, so a failed
                        // request does not leave the list locked.
                        mIsRefreshing = false;
                        mSwipeRefreshWidget.setRefreshing(false);

                        if (data != null) {
                            userInfoVec = data.users;

                            // total_list feeds the footer check in UserInfoAdapter, which hides
                            // the load spinner once userInfoVec holds that many users.
                            total_list = data.total;

                            if (userInfoVec != null && userInfoVec.size() > 0) {
                                layout_list_info.setVisibility(View.VISIBLE);
                                layout_list_noinfo.setVisibility(View.GONE);

                                // initData must run before the adapter is created, because the
                                // adapter's GetItemCount reads userInfos_list.
                                initData();

                                userInfoAdapter = new UserInfoAdapter();
                                listview.setAdapter(userInfoAdapter);
                            } else {
                                layout_list_info.setVisibility(View.GONE);
                                layout_list_noinfo.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    protected void onFail(Call<Result<UserInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfoList>> response) {
                        if (dialog_loading_1 != null) {
                            dialog_loading_1.DialogStop();
                        }

                        mIsRefreshing = false;
                        mSwipeRefreshWidget.setRefreshing(false);

                        layout_list_info.setVisibility(View.GONE);
                        layout_list_noinfo.setVisibility(View.VISIBLE);
                    }
                });
            } else if (listview.getAdapter() == null) {
                userInfoAdapter = new UserInfoAdapter();
                listview.setAdapter(userInfoAdapter);
            }
        } else if (flashtype_list == 3 || flashtype_list == 4) {
            // The answer is handled as the load it was asked for, even if a switch reset the type meanwhile.
            final int flashtype = flashtype_list;
            ApiClient.getApiService().searchUserMain(
                    token,
                    searchFilterInfo.filter_showme,
                    searchFilterInfo.country_id,
                    searchFilterInfo.state_id,
                    searchFilterInfo.city_id,
                    searchFilterInfo.filter_min_age,
                    searchFilterInfo.filter_max_age,
                    searchFilterInfo.filter_activity,
                    page_list,
                    per_page).enqueue(new BaseCallback<UserInfoList>() {
                @Override
                protected void onSuccess(Call<Result<UserInfoList>> call, UserInfoList data) {
                    EndTurnRound();

                    mIsRefreshing = false;
                    mSwipeRefreshWidget.setRefreshing(false);

                    if (data != null) {
                        // Type 4 replaces everything as a first load does; onRefresh has already
                        // reset page_list to 1.
                        if (flashtype == 4) {
                            userInfoVec = data.users;

                            total_list = data.total;

                            if (userInfoVec != null && userInfoVec.size() > 0) {
                                layout_list_info.setVisibility(View.VISIBLE);
                                layout_list_noinfo.setVisibility(View.GONE);

                                initData();

                                userInfoAdapter = new UserInfoAdapter();
                                listview.setAdapter(userInfoAdapter);
                            } else {
                                layout_list_info.setVisibility(View.GONE);
                                layout_list_noinfo.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Type 3 appends. completeLoad ends the footer's loading state, the
                            // new users join userInfoVec, and initData rebuilds every row. With 20
                            // held and 7 new users, the 27 users give 14 rows, and the last row
                            // has only a left user.
                            listview.completeLoad();

                            if (data.users != null) {
                                for (int i = 0; i < data.users.size(); i++) {
                                    userInfoVec.add(data.users.get(i));
                                }
                                initData();

                                userInfoAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

                @Override
                protected void onFail(Call<Result<UserInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfoList>> response) {
                    EndTurnRound();

                    mIsRefreshing = false;
                    mSwipeRefreshWidget.setRefreshing(false);
                    // Only a failed next page is undone. page_list goes back by one, so the next
                    // onUpLoad asks for the same page again: 3 falls back to 2, then becomes 3
                    // again.
                    if (flashtype == 3) {
                        page_list--;
                        listview.completeLoad();
                    }
                }
            });
        }
    }

    /**
     * Runs the moment feed with the same shape as SearchUserList but without a loading dialog.
     * Type 1 asks only when nothing is held, type 4 replaces from page 1, and type 3 appends the
     * next page.
     */
    private void QueryMoment() {
        if (flashtype_moment == 1) {
            if (momentInfoList == null || momentInfoList.size() <= 0) {
                ApiClient.getApiService().queryMoment(
                        token, page_moment, per_page_moment
                ).enqueue(new BaseCallback<BuzzInfoList>() {
                    @Override
                    protected void onSuccess(Call<Result<BuzzInfoList>> call, BuzzInfoList data) {
                        // Both callbacks reset the touch lock and the pull indicator first, so the
                        // moment list accepts touches again whatever the outcome.
                        mIsRefreshing_moment = false;
                        mSwipeRefreshWidget_moment.setRefreshing(false);

                        if (data != null) {
                            // The feed comes from the buzz field of the response, and total_moment
                            // from its total, which MomentInfoAdapter's footer compares with the
                            // held count.
                            momentInfoList = data.buzz;

                            total_moment = data.total;

                            if (momentInfoList != null && momentInfoList.size() > 0) {
                                mSwipeRefreshWidget_moment.setVisibility(View.VISIBLE);
                                layout_noinfo_moment.setVisibility(View.GONE);

                                momentInfoAdapter = new MomentInfoAdapter();
                                listview_moment.setAdapter(momentInfoAdapter);
                            } else {
                                mSwipeRefreshWidget_moment.setVisibility(View.GONE);
                                layout_noinfo_moment.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    protected void onFail(Call<Result<BuzzInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<BuzzInfoList>> response) {
                        mIsRefreshing_moment = false;
                        mSwipeRefreshWidget_moment.setRefreshing(false);

                        mSwipeRefreshWidget_moment.setVisibility(View.GONE);
                        layout_noinfo_moment.setVisibility(View.VISIBLE);
                    }
                });
            } else if (listview_moment.getAdapter() == null) {
                momentInfoAdapter = new MomentInfoAdapter();
                listview_moment.setAdapter(momentInfoAdapter);
            }
        } else if (flashtype_moment == 3 || flashtype_moment == 4) {
            // On failure, the page counter already advanced by onUpLoad is rolled back. The answer
            // is handled as the load it was asked for, even if a switch reset the type meanwhile.
            final int flashtype = flashtype_moment;
            ApiClient.getApiService().queryMoment(
                    token, page_moment, per_page_moment
            ).enqueue(new BaseCallback<BuzzInfoList>() {
                @Override
                protected void onSuccess(Call<Result<BuzzInfoList>> call, BuzzInfoList data) {
                    EndTurnRound();

                    mIsRefreshing_moment = false;
                    mSwipeRefreshWidget_moment.setRefreshing(false);

                    if (data != null) {
                        // Type 4 replaces the feed and rebuilds the adapter, or shows the empty
                        // panel when the new page is empty.
                        if (flashtype == 4) {
                            momentInfoList = data.buzz;

                            total_moment = data.total;

                            if (momentInfoList != null && momentInfoList.size() > 0) {
                                mSwipeRefreshWidget_moment.setVisibility(View.VISIBLE);
                                layout_noinfo_moment.setVisibility(View.GONE);

                                momentInfoAdapter = new MomentInfoAdapter();
                                listview_moment.setAdapter(momentInfoAdapter);
                            } else {
                                mSwipeRefreshWidget_moment.setVisibility(View.GONE);
                                layout_noinfo_moment.setVisibility(View.VISIBLE);
                            }
                        } else {
                            listview_moment.completeLoad();

                            // Appended items keep server order. Each moment is its own row, so
                            // notifyDataSetChanged is enough without any regrouping.
                            if (data.buzz != null) {
                                for (int i = 0; i < data.buzz.size(); i++) {
                                    momentInfoList.add(data.buzz.get(i));
                                }

                                momentInfoAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

                @Override
                protected void onFail(Call<Result<BuzzInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<BuzzInfoList>> response) {
                    EndTurnRound();

                    mIsRefreshing_moment = false;
                    mSwipeRefreshWidget_moment.setRefreshing(false);
                    if (flashtype == 3) {
                        page_moment--;
                        listview_moment.completeLoad();
                    }
                }
            });
        }
    }

    /**
     * Dispatches every click by identity against the fields bound in initView. Header taps switch
     * tab or mode, the refresh icons force reloads, and the card buttons swipe the top card.
     */
    @Override
    public void onClick(View v) {
        if (v == img_like_no) {
            // Both card buttons stay disabled until onSwiped enables them again, so a second tap
            // cannot start another swipe while the card is leaving.
            img_like_no.setClickable(false);
            img_like.setClickable(false);
            swipeCardCallback.toLeft(recyclerView);
        } else if (v == img_like) {
            img_like_no.setClickable(false);
            img_like.setClickable(false);
            swipeCardCallback.toRight(recyclerView);
        } else if (v == img_top_left) {
            // Toggles between card (1) and list (2); any other value is left unchanged.
            if (index == 1) {
                index = 2;
            } else if (index == 2) {
                index = 1;
            }

            // apply writes main_index in the background, and the next onCreateView reads it to
            // restore the mode.
            editor = sp.edit();
            editor.putInt("main_index", index);
            editor.apply();

            setView();
        } else if (v == img_top_right) {
            // The right header icon opens the filter screen on the people tab and the post-moment
            // screen on the moments tab.
            if (index_top == 1) {
                Intent intent = new Intent();
                intent.setClass(mContext, ActivitySearchFilter.class);
                startActivity(intent);
            } else if (index_top == 2) {
                Intent intent = new Intent();
                intent.setClass(mContext, ActivityPostMoment.class);
                startActivity(intent);
            }
        } else if (v == img_refresh_card) {
            // The card refresh icon forces a reload with the spinning icon, through the same
            // loader that setView uses.
            flashtype_card = 2;

            SearchUserMain();
        } else if (v == img_refresh_list) {
            // The list refresh icon starts the spin first, then onRefresh sends a type 4 request
            // from page 1.
            StartTurnRound();

            onRefresh();
        } else if (v == tv_top_left) {
            // Tab taps act only when switching tabs. setView_Top then applies each loader's reuse
            // rules for held data.
            if (index_top != 1) {
                index_top = 1;

                setView_Top();
            }
        } else if (v == tv_top_right) {
            if (index_top != 2) {
                index_top = 2;
                // Moments are re-entered as type 1, so held moments are shown again without a new
                // request.
                flashtype_moment = 1;

                setView_Top();
            }
        } else if (v == img_refresh_moment) {
            // The moments refresh icon spins while onRefresh reloads the feed from page 1.
            StartTurnRound();

            onRefresh();
        }
    }

    /**
     * Load-more: only the people list and the moments feed have pages; in card mode this does
     * nothing. The page counter advances before the request and is rolled back if a type 3 request
     * fails.
     */
    @Override
    public void onUpLoad() {
        if (index_top == 1) {
            if (index == 2) {
                mIsRefreshing = true;
                flashtype_list = 3;

                page_list++;

                SearchUserList();
            }
        } else if (index_top == 2) {
            mIsRefreshing_moment = true;
            flashtype_moment = 3;

            page_moment++;

            QueryMoment();
        }
    }

    /**
     * Restarts the current view from page 1. Cards reload as type 2, while the list and moments
     * reload as type 4 with their touch lock set. Pulls, refresh icons and both broadcasts arrive
     * here.
     */
    @Override
    public void onRefresh() {
        if (index_top == 1) {
            if (index == 1) {
                flashtype_card = 2;

                page_card = 1;

                SearchUserMain();
            } else if (index == 2) {
                mIsRefreshing = true;
                flashtype_list = 4;

                page_list = 1;

                SearchUserList();
            }
        } else if (index_top == 2) {
            mIsRefreshing_moment = true;
            flashtype_moment = 4;

            page_moment = 1;

            QueryMoment();
        }
    }

    /**
     * Handles the two actions registered in onCreateView. Because onReceive only calls onRefresh,
     * the reload always targets whichever tab and mode are current.
     */
    public class MyBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A search broadcast first reads the filter saved for the stored user_id again, so the
            // next query uses it.
            if (action.equals("com.syvetor.swindr.search")) {
                searchFilterInfo = dbSearchFilter.selectInfoByUserId(sp.getInt("user_id", 0));

                onRefresh();
            } else if (action.equals("com.syvetor.swindr.refresh_moment")) {
                onRefresh();
            }
        }
    }

    /**
     * Each call builds a new MyAdapter over userInfos_card and attaches a new ItemTouchHelper with
     * a fresh SwipeCardCallback. The card buttons then call into that callback.
     */
    private void setView_pic() {
        recyclerView.setAdapter(new MyAdapter());

        swipeCardCallback = new SwipeCardCallback();

        swipeCardCallback.setSwipeListener(new SwipeCardCallback.OnSwipeListener() {
            @Override
            public void onSwiped(int adapterPosition, int direction) {
                // The card buttons become usable again once a swipe has finished, whether it came
                // from a finger or a button.
                img_like_no.setClickable(true);
                img_like.setClickable(true);

                // DOWN and LEFT pass on the user without a request. Any other direction sends
                // LikeUser, and the model is read by position before the removal below.
                if (direction == ItemTouchHelper.DOWN || direction == ItemTouchHelper.LEFT) {

                } else {
                    UserInfo model = userInfos_card.get(adapterPosition);
                    LikeUser(model.user_id);
                }

                // The removal happens right away, before LikeUser's answer, so the card is gone
                // even if the like request fails.
                userInfos_card.remove(adapterPosition);

                // A swipe reported at position 0 shows the empty panel instead of redrawing. Any
                // other position redraws the stack: with 3 cards, a swipe at position 2 leaves 2
                // cards drawn.
                if (adapterPosition > 0) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                } else {
                    layout_card_info.setVisibility(View.GONE);
                    layout_card_noinfo.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSwipeTo(RecyclerView.ViewHolder viewHolder, float offset) {
                // Past dip2px(100) to the left the card shows its no-like mark, past dip2px(100)
                // to the right its like mark, and neither mark in between. An offset of -1.2 times
                // that limit shows only img_like_no.
                if (offset < -MarketUtils.dip2px(mContext, 100)) {
                    viewHolder.itemView.findViewById(R.id.img_like).setVisibility(View.INVISIBLE);
                    viewHolder.itemView.findViewById(R.id.img_like_no).setVisibility(View.VISIBLE);
                } else if (offset > MarketUtils.dip2px(mContext, 100)) {
                    viewHolder.itemView.findViewById(R.id.img_like).setVisibility(View.VISIBLE);
                    viewHolder.itemView.findViewById(R.id.img_like_no).setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.itemView.findViewById(R.id.img_like).setVisibility(View.INVISIBLE);
                    viewHolder.itemView.findViewById(R.id.img_like_no).setVisibility(View.INVISIBLE);
                }
            }
        });

        // ItemTouchHelper delivers the drag offsets and completed swipes of the card RecyclerView
        // to swipeCardCallback's listener above.
        new ItemTouchHelper(swipeCardCallback).attachToRecyclerView(recyclerView);
    }

    /**
     * Binds card views straight from userInfos_card, so removals made in onSwiped appear after
     * notifyDataSetChanged.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyViewHolder> {
        /**
         * Card width is the screen width less dip2px(50): on a 1080-pixel screen where that
         * returns 150, cards are 930 pixels wide.
         */
        private int tempWidth = ScreenWidth - MarketUtils.dip2px(mContext, 50);

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext)
                    .inflate(R.layout.item_imagecard, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            final UserInfo model = userInfos_card.get(position);

            // The photo is a square of tempWidth, and the card has the same width but is
            // dip2px(65) taller, leaving room for the text under the photo.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tempWidth, tempWidth);
            holder.img_pic.setLayoutParams(params);

            ViewGroup.LayoutParams params1 = new ViewGroup.LayoutParams(tempWidth,
                    tempWidth + MarketUtils.dip2px(mContext, 65));
            holder.cardview.setLayoutParams(params1);

            // A non-empty photo URL is loaded by Picasso with card_head_default as placeholder;
            // otherwise that drawable is set directly.
            if (!model.photo_url.equals("")) {
                Picasso.with(mContext).load(model.photo_url).placeholder(
                        R.mipmap.card_head_default).into(holder.img_pic);
            } else {
                holder.img_pic.setImageResource(R.mipmap.card_head_default);
            }

            // Tapping the photo opens ActivityUserHomePage with the card user's user_id and
            // nickname.
            holder.img_pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(mContext, ActivityUserHomePage.class);
                    intent.putExtra("user_id", model.user_id);
                    intent.putExtra("nickname", model.nickname);
                    startActivity(intent);
                }
            });

            holder.tv_name.setText(model.nickname);

            // If several members share a type, the last one of type 1 and the last one of type 2
            // win.
            MemberInfo member_male = null, member_female = null;
            for (int i = 0; i < model.members.size(); i++) {
                MemberInfo tempModel = model.members.get(i);
                if (tempModel.type == 1) {
                    member_male = tempModel;
                } else if (tempModel.type == 2) {
                    member_female = tempModel;
                }
            }

            // gender picks the sex icon, the badge background and which member's birth date gives
            // the age. Gender 3 shows both ages joined by a slash, male first, and needs both
            // members present.
            if (model.gender == 1) {
                holder.img_sex.setImageResource(R.mipmap.icon_male);
                holder.layout_info.setBackgroundResource(R.drawable.bg_banyuan_male);
                if (member_male != null) {
                    holder.tv_age.setText(MarketUtils.GetUserAgeByBirthday(member_male.birth));
                }
            } else if (model.gender == 2) {
                holder.img_sex.setImageResource(R.mipmap.icon_female);
                holder.layout_info.setBackgroundResource(R.drawable.bg_banyuan_female);
                if (member_female != null) {
                    holder.tv_age.setText(MarketUtils.GetUserAgeByBirthday(member_female.birth));
                }
            } else if (model.gender == 3) {
                holder.img_sex.setImageResource(R.mipmap.icon_couple);
                holder.layout_info.setBackgroundResource(R.drawable.bg_banyuan_couple);
                if (member_male != null && member_female != null) {
                    holder.tv_age.setText(MarketUtils.GetUserAgeByBirthday(member_male.birth) + "/" + MarketUtils.GetUserAgeByBirthday(member_female.birth));
                }
            }

            // A missing country or state is passed on as an empty field, so
            // GetUserInfoByCondition_2 still gets both arguments.
            String country_iso = "", state_name = "";

            if (model.country != null) {
                country_iso = model.country.iso;
            }

            if (model.state != null) {
                state_name = model.state.name;
            }

            holder.tv_info.setText(MarketUtils.GetUserInfoByCondition_2(mContext, country_iso, state_name));

            // is_vip 0 hides the badge and uses the gray frame; 1 shows the badge and the VIP
            // frame. Other values leave both unchanged.
            if (model.is_vip == 0) {
                holder.img_vip.setVisibility(View.GONE);
                holder.layout_user_info.setBackgroundResource(R.drawable.bk_gray_tc_white_bg);
            } else if (model.is_vip == 1) {
                holder.img_vip.setVisibility(View.VISIBLE);
                holder.layout_user_info.setBackgroundResource(R.drawable.item_card_vip_bg);
            }
        }

        /**
         * Counts the cards still in userInfos_card, so the count drops by one after each swipe's
         * notifyDataSetChanged.
         */
        @Override
        public int getItemCount() {
            return userInfos_card.size();
        }
    }

    /**
     * Holds one card's views. img_like and img_like_no here are the card's own swipe marks, which
     * onSwipeTo shows or hides, not the fragment's buttons.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_name, tv_info;
        public ImageView img_pic, img_like, img_like_no;
        public CardView cardview;
        public LinearLayout layout_info;
        public ImageView img_sex;
        public TextView tv_age;
        public LinearLayout layout_user_info;
        public ImageView img_vip;

        public MyViewHolder(View itemView) {
            super(itemView);

            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            tv_info = (TextView) itemView.findViewById(R.id.tv_info);
            img_pic = (ImageView) itemView.findViewById(R.id.img_pic);
            img_like = (ImageView) itemView.findViewById(R.id.img_like);
            img_like_no = (ImageView) itemView.findViewById(R.id.img_like_no);
            cardview = (CardView) itemView.findViewById(R.id.cardview);
            layout_info = (LinearLayout) itemView.findViewById(R.id.layout_info);
            img_sex = (ImageView) itemView.findViewById(R.id.img_sex);
            tv_age = (TextView) itemView.findViewById(R.id.tv_age);
            layout_user_info = (LinearLayout) itemView.findViewById(R.id.layout_user_info);
            img_vip = (ImageView) itemView.findViewById(R.id.img_vip);
        }
    }

    /**
     * Binds the two-column list. Each row draws one pair from userInfos_list, and the last
     * position is either a loading footer or an empty placeholder, depending on the inherited
     * isFullScreen.
     */
    public class UserInfoAdapter extends SwipeRecyclerViewAdapter {
        /**
         * Each column gets half of the screen width less dip2px(30). On a 1080-pixel screen where
         * that returns 90, (1080 - 90) / 2 gives 495 pixels.
         */
        private int tempWidth = (int) DoubleUtils.div(ScreenWidth - MarketUtils.dip2px(mContext, 30), 2);

        /**
         * Counts rows, not users: 27 users make 14 rows.
         */
        @Override
        public int GetItemCount() {
            return userInfos_list.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            // Views are inflated with a null root, which drops the layout parameters from the XML.
            // Explicit MATCH_PARENT width and WRAP_CONTENT height are therefore set on each view.
            if (viewType == TYPE_FOOTER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.refresh_footer, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                // The footer holder is kept in the inherited footerHolder field, where the base
                // adapter can reach it.
                footerHolder = new FooterViewHolder(view);
                holder = footerHolder;
            } else if (viewType == TYPE_NULL) {
                // The placeholder is a bare TextView, so nothing visible ends a list that does not
                // fill the screen.
                holder = new NullViewHolder(new TextView(parent.getContext()));
            } else if (viewType == TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_search, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new ItemViewHolder(view);
            }

            return holder;
        }

        @Override
        public void onBindItemViewHolder(final RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof FooterViewHolder) {
                FooterViewHolder h = (FooterViewHolder) holder;
                // Once userInfoVec holds total_list users, the spinner is hidden. Otherwise it
                // rotates only while it is visible and the inherited isComplete is false.
                if (userInfoVec.size() >= total_list) {
                    h.footerRiv.setVisibility(View.GONE);
                } else if (h.footerRiv.getVisibility() == View.VISIBLE && !isComplete) {
                    h.footerRiv.startRotate();
                }
            } else if (holder instanceof ItemViewHolder) {
                Pair<UserInfo, UserInfo> userInfoPair = userInfos_list.get(position);
                final UserInfo userInfo_left = userInfoPair.first;
                // A null side is INVISIBLE rather than GONE, so a lone left user keeps its half
                // width instead of stretching.
                if (userInfo_left == null) {
                    ((ItemViewHolder) holder).cardview_left.setVisibility(View.INVISIBLE);
                } else {
                    ((ItemViewHolder) holder).cardview_left.setVisibility(View.VISIBLE);

                    // The photo and the item layout share one square of tempWidth per side.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tempWidth, tempWidth);
                    ((ItemViewHolder) holder).img_head_left.setLayoutParams(params);
                    ((ItemViewHolder) holder).layout_item_left.setLayoutParams(params);

                    // Only a non-empty photo URL is loaded, with list_head_default as placeholder.
                    if (!userInfo_left.photo_url.equals("")) {
                        Picasso.with(mContext).load(userInfo_left.photo_url)
                                .placeholder(R.mipmap.list_head_default).into(((ItemViewHolder) holder).img_head_left);
                    }
                    ((ItemViewHolder) holder).tv_name_left.setText(userInfo_left.nickname);

                    // As on the cards, the last member of type 1 and the last of type 2 supply the
                    // ages.
                    MemberInfo member_male_left = null, member_female_left = null;
                    for (int i = 0; i < userInfo_left.members.size(); i++) {
                        MemberInfo tempModel = userInfo_left.members.get(i);
                        if (tempModel.type == 1) {
                            member_male_left = tempModel;
                        } else if (tempModel.type == 2) {
                            member_female_left = tempModel;
                        }
                    }

                    // Gender 1, 2 or 3 chooses the icon, the badge background and the age text, in
                    // the same way as on the cards.
                    if (userInfo_left.gender == 1) {
                        ((ItemViewHolder) holder).img_sex_left.setImageResource(R.mipmap.icon_male);
                        ((ItemViewHolder) holder).layout_info_left.setBackgroundResource(R.drawable.bg_banyuan_male);
                        if (member_male_left != null) {
                            ((ItemViewHolder) holder).tv_age_left.setText(MarketUtils.GetUserAgeByBirthday(member_male_left.birth));
                        }
                    } else if (userInfo_left.gender == 2) {
                        ((ItemViewHolder) holder).img_sex_left.setImageResource(R.mipmap.icon_female);
                        ((ItemViewHolder) holder).layout_info_left.setBackgroundResource(R.drawable.bg_banyuan_female);
                        if (member_female_left != null) {
                            ((ItemViewHolder) holder).tv_age_left.setText(MarketUtils.GetUserAgeByBirthday(member_female_left.birth));
                        }
                    } else if (userInfo_left.gender == 3) {
                        ((ItemViewHolder) holder).img_sex_left.setImageResource(R.mipmap.icon_couple);
                        ((ItemViewHolder) holder).layout_info_left.setBackgroundResource(R.drawable.bg_banyuan_couple);
                        if (member_male_left != null && member_female_left != null) {
                            ((ItemViewHolder) holder).tv_age_left.setText(MarketUtils.GetUserAgeByBirthday(member_male_left.birth) + "/" + MarketUtils.GetUserAgeByBirthday(member_female_left.birth));
                        }
                    }

                    String country_iso = "", state_name = "";
                    if (userInfo_left.country != null) {
                        country_iso = userInfo_left.country.iso;
                    }

                    if (userInfo_left.state != null) {
                        state_name = userInfo_left.state.name;
                    }

                    ((ItemViewHolder) holder).tv_location_left.setText(country_iso);

                    // The heart follows is_liked, which LikeUser sets to 1 before notifying, so a
                    // like shows on the next bind.
                    if (userInfo_left.is_liked == 0) {
                        ((ItemViewHolder) holder).img_like_left.setImageResource(R.mipmap.main_list_like_no);
                    } else if (userInfo_left.is_liked == 1) {
                        ((ItemViewHolder) holder).img_like_left.setImageResource(R.mipmap.main_list_like_yes);
                    }

                    // VIP rows get the vip background color and badge; every other value gets
                    // white with no badge.
                    if (userInfo_left.is_vip == 1) {
                        ((ItemViewHolder) holder).layout_left_vip.setBackgroundColor(getResources().getColor(R.color.vip_bg_color));
                        ((ItemViewHolder) holder).img_vip_left.setVisibility(View.VISIBLE);
                    } else {
                        ((ItemViewHolder) holder).layout_left_vip.setBackgroundColor(getResources().getColor(R.color.white));
                        ((ItemViewHolder) holder).img_vip_left.setVisibility(View.GONE);
                    }

                    ((ItemViewHolder) holder).img_message_left.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens ActivityMessage with the user's id, nickname, VIP flag and
                            // is_other_side_sent. photo_url is added only when the user has at
                            // least one photo, and then it is the first one.
                            Intent intent = new Intent();
                            intent.setClass(mContext, ActivityMessage.class);
                            intent.putExtra("user_id", userInfo_left.user_id);
                            intent.putExtra("nickname", userInfo_left.nickname);
                            if (userInfo_left.photos != null && userInfo_left.photos.size() > 0) {
                                intent.putExtra("photo_url", userInfo_left.photos.get(0).url);
                            }
                            intent.putExtra("is_vip", userInfo_left.is_vip);
                            intent.putExtra("is_other_side_sent", userInfo_left.is_other_side_sent);
                            startActivity(intent);
                        }
                    });

                    ((ItemViewHolder) holder).img_like_left.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A user with status 1 cannot be liked; a toast explains this and
                            // nothing else happens.
                            if (userInfo_left.status == 1) {
                                Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // An unliked user gets a confirmation dialog whose yes button sends
                            // LikeUser. An already liked user gets the like_tip_1 toast instead.
                            if (userInfo_left.is_liked == 0) {
                                Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
                                builder.setCannel(true);
                                builder.setTitle(getResources().getString(R.string.like_tip));
                                builder.setNegativeButton(getResources().getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                builder.setPositiveButton(getResources().getString(R.string.yes),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {

                                                //点赞
                                                LikeUser(userInfo_left.user_id);

                                                dialog.dismiss();
                                            }
                                        });
                                builder.create().show();
                            } else {
                                Toast.makeText(mContext, getResources().getString(R.string.like_tip_1), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    ((ItemViewHolder) holder).layout_item_left.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The same status 1 check guards the home-page link; otherwise
                            // ActivityUserHomePage opens with user_id and nickname.
                            if (userInfo_left.status == 1) {
                                Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
                            } else {
                                Intent intent = new Intent();
                                intent.setClass(mContext, ActivityUserHomePage.class);
                                intent.putExtra("user_id", userInfo_left.user_id);
                                intent.putExtra("nickname", userInfo_left.nickname);
                                startActivity(intent);
                            }
                        }
                    });
                }

                // The right side repeats every left-side step for pair.second, with its own views
                // and handlers.
                final UserInfo userInfo_right = userInfoPair.second;
                if (userInfo_right == null) {
                    ((ItemViewHolder) holder).cardview_right.setVisibility(View.INVISIBLE);
                } else {
                    ((ItemViewHolder) holder).cardview_right.setVisibility(View.VISIBLE);

                    // The right column shares the left column's square size, so both cards line
                    // up.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tempWidth, tempWidth);
                    ((ItemViewHolder) holder).img_head_right.setLayoutParams(params);
                    ((ItemViewHolder) holder).layout_item_right.setLayoutParams(params);

                    // As on the left, only a non-empty URL is loaded, with list_head_default as
                    // placeholder.
                    if (!userInfo_right.photo_url.equals("")) {
                        Picasso.with(mContext).load(userInfo_right.photo_url)
                                .placeholder(R.mipmap.list_head_default).into(((ItemViewHolder) holder).img_head_right);

                    }
                    ((ItemViewHolder) holder).tv_name_right.setText(userInfo_right.nickname);

                    MemberInfo member_male_right = null, member_female_right = null;
                    for (int i = 0; i < userInfo_right.members.size(); i++) {
                        MemberInfo tempModel = userInfo_right.members.get(i);
                        if (tempModel.type == 1) {
                            member_male_right = tempModel;
                        } else if (tempModel.type == 2) {
                            member_female_right = tempModel;
                        }
                    }

                    if (userInfo_right.gender == 1) {
                        ((ItemViewHolder) holder).img_sex_right.setImageResource(R.mipmap.icon_male);
                        ((ItemViewHolder) holder).layout_info_right.setBackgroundResource(R.drawable.bg_banyuan_male);
                        if (member_male_right != null) {
                            ((ItemViewHolder) holder).tv_age_right.setText(MarketUtils.GetUserAgeByBirthday(member_male_right.birth));
                        }
                    } else if (userInfo_right.gender == 2) {
                        ((ItemViewHolder) holder).img_sex_right.setImageResource(R.mipmap.icon_female);
                        ((ItemViewHolder) holder).layout_info_right.setBackgroundResource(R.drawable.bg_banyuan_female);
                        if (member_female_right != null) {
                            ((ItemViewHolder) holder).tv_age_right.setText(MarketUtils.GetUserAgeByBirthday(member_female_right.birth));
                        }
                    } else if (userInfo_right.gender == 3) {
                        ((ItemViewHolder) holder).img_sex_right.setImageResource(R.mipmap.icon_couple);
                        ((ItemViewHolder) holder).layout_info_right.setBackgroundResource(R.drawable.bg_banyuan_couple);
                        if (member_male_right != null && member_female_right != null) {
                            ((ItemViewHolder) holder).tv_age_right.setText(MarketUtils.GetUserAgeByBirthday(member_male_right.birth) + "/" + MarketUtils.GetUserAgeByBirthday(member_female_right.birth));
                        }
                    }

                    String country_iso = "", state_name = "";
                    if (userInfo_right.country != null) {
                        country_iso = userInfo_right.country.iso;
                    }

                    if (userInfo_right.state != null) {
                        state_name = userInfo_right.state.name;
                    }

                    ((ItemViewHolder) holder).tv_location_right.setText(country_iso);

                    if (userInfo_right.is_liked == 0) {
                        ((ItemViewHolder) holder).img_like_right.setImageResource(R.mipmap.main_list_like_no);
                    } else if (userInfo_right.is_liked == 1) {
                        ((ItemViewHolder) holder).img_like_right.setImageResource(R.mipmap.main_list_like_yes);
                    }

                    if (userInfo_right.is_vip == 1) {
                        ((ItemViewHolder) holder).layout_right_vip.setBackgroundColor(getResources().getColor(R.color.vip_bg_color));
                        ((ItemViewHolder) holder).img_vip_right.setVisibility(View.VISIBLE);
                    } else {
                        ((ItemViewHolder) holder).layout_right_vip.setBackgroundColor(getResources().getColor(R.color.white));
                        ((ItemViewHolder) holder).img_vip_right.setVisibility(View.GONE);
                    }

                    ((ItemViewHolder) holder).img_message_right.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(mContext, ActivityMessage.class);
                            intent.putExtra("user_id", userInfo_right.user_id);
                            intent.putExtra("nickname", userInfo_right.nickname);
                            if (userInfo_right.photos != null && userInfo_right.photos.size() > 0) {
                                intent.putExtra("photo_url", userInfo_right.photos.get(0).url);
                            }
                            intent.putExtra("is_vip", userInfo_right.is_vip);
                            intent.putExtra("is_other_side_sent", userInfo_right.is_other_side_sent);
                            startActivity(intent);
                        }
                    });

                    ((ItemViewHolder) holder).img_like_right.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Status 1 blocks liking on this side too, before any dialog is built.
                            if (userInfo_right.status == 1) {
                                Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
                                return;
                            }

                            if (userInfo_right.is_liked == 0) {
                                Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
                                builder.setCannel(true);
                                builder.setTitle(getResources().getString(R.string.like_tip));
                                builder.setNegativeButton(getResources().getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                builder.setPositiveButton(getResources().getString(R.string.yes),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {

                                                //点赞
                                                LikeUser(userInfo_right.user_id);

                                                dialog.dismiss();
                                            }
                                        });
                                builder.create().show();
                            } else {
                                Toast.makeText(mContext, getResources().getString(R.string.like_tip_1), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    ((ItemViewHolder) holder).layout_item_right.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (userInfo_right.status == 1) {
                                Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
                            } else {
                                Intent intent = new Intent();
                                intent.setClass(mContext, ActivityUserHomePage.class);
                                intent.putExtra("user_id", userInfo_right.user_id);
                                intent.putExtra("nickname", userInfo_right.nickname);
                                startActivity(intent);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Only the last position given by getItemCount is special: it is a loading footer when
         * isFullScreen is true and an empty placeholder otherwise. Every other position is a row.
         */
        @Override
        public int getItemViewType(int position) {
            if (!isFullScreen && (position + 1) == getItemCount()) {
                return TYPE_NULL;
            } else if (isFullScreen && (position + 1) == getItemCount()) {
                return TYPE_FOOTER;
            }
            return TYPE_ITEM;
        }

        /**
         * View type ids for this adapter. onCreateItemViewHolder and getItemViewType must use the
         * same values.
         */
        private static final int TYPE_FOOTER = 1;
        protected static final int TYPE_ITEM = 10;
        private static final int TYPE_NULL = -1;

        /**
         * Holds both halves of one row; the fields ending in _left and _right bind pair.first and
         * pair.second.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public CardView cardview_left;
            public RelativeLayout layout_item_left;
            public ImageView img_head_left;
            public TextView tv_name_left;
            public ImageView img_like_left, img_message_left;
            public LinearLayout layout_info_left;
            public TextView tv_age_left;
            public ImageView img_sex_left;
            public TextView tv_location_left;
            public LinearLayout layout_left_vip;
            public ImageView img_vip_left;

            public CardView cardview_right;
            public RelativeLayout layout_item_right;
            public ImageView img_head_right;
            public TextView tv_name_right;
            public ImageView img_like_right, img_message_right;
            public LinearLayout layout_info_right;
            public TextView tv_age_right;
            public ImageView img_sex_right;
            public TextView tv_location_right;
            public LinearLayout layout_right_vip;
            public ImageView img_vip_right;

            public ItemViewHolder(View itemView) {
                super(itemView);

                cardview_left = (CardView) itemView.findViewById(R.id.cardview_left);
                layout_item_left = (RelativeLayout) itemView.findViewById(R.id.layout_item_left);
                img_head_left = (ImageView) itemView.findViewById(R.id.img_head_left);
                tv_name_left = (TextView) itemView.findViewById(R.id.tv_name_left);
                img_like_left = (ImageView) itemView.findViewById(R.id.img_like_left);
                img_message_left = (ImageView) itemView.findViewById(R.id.img_message_left);
                layout_info_left = (LinearLayout) itemView.findViewById(R.id.layout_info_left);
                tv_age_left = (TextView) itemView.findViewById(R.id.tv_age_left);
                img_sex_left = (ImageView) itemView.findViewById(R.id.img_sex_left);
                tv_location_left = (TextView) itemView.findViewById(R.id.tv_location_left);
                layout_left_vip = (LinearLayout) itemView.findViewById(R.id.layout_left_vip);
                img_vip_left = (ImageView) itemView.findViewById(R.id.img_vip_left);

                cardview_right = (CardView) itemView.findViewById(R.id.cardview_right);
                layout_item_right = (RelativeLayout) itemView.findViewById(R.id.layout_item_right);
                img_head_right = (ImageView) itemView.findViewById(R.id.img_head_right);
                tv_name_right = (TextView) itemView.findViewById(R.id.tv_name_right);
                img_like_right = (ImageView) itemView.findViewById(R.id.img_like_right);
                img_message_right = (ImageView) itemView.findViewById(R.id.img_message_right);
                layout_info_right = (LinearLayout) itemView.findViewById(R.id.layout_info_right);
                tv_age_right = (TextView) itemView.findViewById(R.id.tv_age_right);
                img_sex_right = (ImageView) itemView.findViewById(R.id.img_sex_right);
                tv_location_right = (TextView) itemView.findViewById(R.id.tv_location_right);
                layout_right_vip = (LinearLayout) itemView.findViewById(R.id.layout_right_vip);
                img_vip_right = (ImageView) itemView.findViewById(R.id.img_vip_right);
            }
        }
    }

    /**
     * Binds the moment feed. There is one row per BuzzInfo, and the last position is a footer or a
     * placeholder, as in UserInfoAdapter.
     */
    public class MomentInfoAdapter extends SwipeRecyclerViewAdapter {

        @Override
        public int GetItemCount() {
            // Reads momentInfoList directly, so appended moments count once notifyDataSetChanged
            // runs.
            return momentInfoList.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            // The same null-root inflate and explicit layout parameters as the people list, here
            // using the item_moment layout.
            if (viewType == TYPE_FOOTER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.refresh_footer, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                footerHolder = new FooterViewHolder(view);
                holder = footerHolder;
            } else if (viewType == TYPE_NULL) {
                holder = new NullViewHolder(new TextView(parent.getContext()));
            } else if (viewType == TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_moment, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new ItemViewHolder(view);
            }

            return holder;
        }

        @Override
        public void onBindItemViewHolder(final RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof FooterViewHolder) {
                FooterViewHolder h = (FooterViewHolder) holder;
                // Once momentInfoList holds total_moment items, the list is told through
                // completeAllLoad that all pages have loaded. Otherwise the spinner rotates while
                // it is visible and isComplete is false.
                if (momentInfoList.size() >= total_moment) {
                    listview_moment.completeAllLoad("");
                } else if (h.footerRiv.getVisibility() == View.VISIBLE && !isComplete) {
                    h.footerRiv.startRotate();
                }
            } else if (holder instanceof ItemViewHolder) {
                final BuzzInfo model = momentInfoList.get(position);

                // Without a sender, or when the sender's photo URL is empty, head_default is
                // drawn. Otherwise the sender's photo loads with head_default as placeholder;
                // every path goes through CircleTransform.
                if (model.from == null || model.from.photo_url.equals("")) {
                    Picasso.with(mContext).load(R.mipmap.head_default)
                            .transform(new CircleTransform()).into(((ItemViewHolder) holder).img_head);
                } else {
                    if (model.type.equals("like")) {
                        Picasso.with(mContext).load(model.from.photo_url).placeholder(
                                R.mipmap.head_default).transform(new CircleTransform()).into(((ItemViewHolder) holder).img_head);
                    } else {
                        Picasso.with(mContext).load(model.from.photo_url).placeholder(
                                R.mipmap.head_default).transform(new CircleTransform()).into(((ItemViewHolder) holder).img_head);
                    }
                }

                // A moment without a sender shows no name rather than failing on the null sender.
                String nickname = model.from == null ? "" : model.from.nickname;

                ((ItemViewHolder) holder).tv_name.setText(nickname);
                ((ItemViewHolder) holder).tv_comment.setText(Html.fromHtml(model.text));

                ((ItemViewHolder) holder).layout_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping one's own moment, or one without a sender, does nothing. Other
                        // senders open their home page unless their status is 1.
                        if (model.from == null || sp.getInt("user_id", 0) == model.from.user_id) {

                        } else {
                            if (model.from.status == 1) {
                                Toast.makeText(mContext, getResources().getString(R.string.disable_account_tip_1), Toast.LENGTH_SHORT).show();
                            } else {
                                Intent intent = new Intent();
                                intent.setClass(mContext, ActivityUserHomePage.class);
                                intent.putExtra("user_id", model.from.user_id);
                                intent.putExtra("nickname", model.from.nickname);
                                startActivity(intent);
                            }
                        }
                    }
                });
            }
        }

        /**
         * Uses the same last-position rule as UserInfoAdapter: footer when isFullScreen,
         * placeholder otherwise.
         */
        @Override
        public int getItemViewType(int position) {
            if (!isFullScreen && (position + 1) == getItemCount()) {
                return TYPE_NULL;
            } else if (isFullScreen && (position + 1) == getItemCount()) {
                return TYPE_FOOTER;
            }
            return TYPE_ITEM;
        }

        /**
         * View type ids for the moment list. onCreateItemViewHolder and getItemViewType must use
         * the same values.
         */
        private static final int TYPE_FOOTER = 1;
        protected static final int TYPE_ITEM = 10;
        private static final int TYPE_NULL = -1;

        /**
         * Holds one moment row: the tap target, the round head image, the HTML-rendered text and
         * the sender's name.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout layout_item;
            public ImageView img_head;
            public TextView tv_comment;
            public TextView tv_name;

            public ItemViewHolder(View itemView) {
                super(itemView);

                layout_item = (LinearLayout) itemView.findViewById(R.id.layout_item);
                img_head = (ImageView) itemView.findViewById(R.id.img_head);
                tv_comment = (TextView) itemView.findViewById(R.id.tv_comment);
                tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            }
        }
    }
}
