/*
 * Shows three user lists on one screen: users the account likes, users who like the account, and
 * bookmarked users. A tab row sets the shared index (0, 1, 2) to pick which list is visible. Each
 * list keeps its own page counter, load type, busy flag, server total and backing List. Its Query
 * method fetches a page through ApiClient and either replaces the list (first load or pull
 * refresh) or appends to it (load more). Inner adapters read those lists straight from the
 * fragment, and their row buttons call back into the fragment to bookmark, delete or open other
 * screens. A broadcast receiver registered in onCreateView and unregistered in onDestroyView lets
 * other screens force refreshes, jump to the second tab and update an unread badge.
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
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.swindr.R;
import com.syvetor.swindr.activity.ActivityMessage;
import com.syvetor.swindr.activity.ActivityPayVIP;
import com.syvetor.swindr.activity.ActivityUserHomePage;
import com.syvetor.swindr.model.MemberInfo;
import com.syvetor.swindr.model.UserInfo;
import com.syvetor.swindr.model.UserInfoList;
import com.syvetor.swindr.net.ApiClient;
import com.syvetor.swindr.net.BaseCallback;
import com.syvetor.swindr.net.Result;
import com.syvetor.swindr.recyclerview.SwipeRecyclerView;
import com.syvetor.swindr.recyclerview.SwipeRecyclerViewAdapter;
import com.syvetor.swindr.utils.CircleTransform;
import com.syvetor.swindr.utils.MarketUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implements the swipe list listener, so pull-to-refresh and scroll-to-end on any of the three
 * lists both land in onRefresh and onUpLoad. Those two methods then route by index to the visible
 * tab only.
 */
public class Fragment_Main_2 extends Fragment implements OnClickListener,
		SwipeRecyclerView.OnRefreshAndLoadListener {

	/**
	 * Created and registered in onCreateView. The same instance must reach unregisterReceiver in
	 * onDestroyView, so it is replaced each time the view is rebuilt.
	 */
	private MyBroadcastReciver myReceiver;

	/**
	 * Each tab has a *_data layout holding its list and a noinfo layout that stands in when the
	 * list is empty or failed to load. layout_refresh holds the full-screen spinner used by
	 * StartTurnRound.
	 */
	private LinearLayout layout_youlike_data, layout_likeyou_data,
			layout_bookmarks_data, layout_noinfo_youlike,
			layout_noinfo_likeyou, layout_noinfo_bookmarks, layout_refresh;
	/**
	 * The three tab labels double as tab buttons. tv_unread_cnt is the badge driven by the
	 * like_unread_cnt broadcast.
	 */
	private TextView tv_youlike, tv_likeyou, tv_bookmarks, tv_unread_cnt;
	/**
	 * img_refresh spins inside layout_refresh during a first load. The three per-tab images are
	 * tap targets that rerun that tab's first-load path.
	 */
	private ImageView img_refresh, img_refresh_youlike, img_refresh_likeyou,
			img_refresh_bookmarks;

	private WrapContentLinearLayoutManager mLayoutManager_youlike,
			mLayoutManager_likeyou, mLayoutManager_bookmark;
	private SwipeRecyclerView listview_youlike, listview_likeyou,
			listview_bookmark;
	private SwipeRefreshLayout mSwipeRefreshWidget_youlike,
			mSwipeRefreshWidget_likeyou, mSwipeRefreshWidget_bookmark;
	private Context mContext;

	/**
	 * Backing lists for the three adapters. Each is null until its first successful answer, is
	 * replaced wholesale on a first load or refresh, and grows in place on load more.
	 */
	private List<UserInfo> userInfoVec_youlike, userInfoVec_likeyou,
			userInfoVec_bookmark;
	private UserInfoYouLikeAdapter userInfoAdapter_youlike;
	private UserInfoLikeYouAdapter userInfoAdapter_likeyou;
	private UserInfoBookmarksAdapter userInfoAdapter_bookmark;
	/**
	 * Read once in onCreateView and sent with every request; an empty string is sent if nothing
	 * was stored.
	 */
	private String token;
	/**
	 * index is the selected tab (0 you like, 1 like you, 2 bookmarks) and starts on the first. The
	 * totals are the server's full count for each list and decide when the footer spinner stops.
	 * per_page is the page size sent with every list request.
	 */
	private int index = 0, total_youlike, total_likeyou, total_bookmark,
			per_page = 20;
	/**
	 * The setting preferences file, holding the token and the is_vip flag that gates the second
	 * tab.
	 */
	private SharedPreferences sp;
	/**
	 * Built once per view and shown only by the two delete calls; each of their answers stops it
	 * again.
	 */
	private Dialog_Loading.Builder dialog_loading;

	/**
	 * While true, the list's touch listener swallows touches, so the user can't scroll or pull
	 * again during a refresh or load more. Every answer, success or failure, clears it.
	 */
	private boolean mIsRefreshing_youlike = false;
	/**
	 * page_* is the 1-based page last asked for. flashtype_* picks what the next Query call does:
	 * 1 first load, 3 append the next page, 4 reload from page 1. Any other value makes that Query
	 * method send nothing.
	 */
	private int page_youlike = 1, flashtype_youlike = 1;

	private boolean mIsRefreshing_likeyou = false;
	private int page_likeyou = 1, flashtype_likeyou = 1;

	private boolean mIsRefreshing_bookmark = false;
	private int page_bookmark = 1, flashtype_bookmark = 1;

	/**
	 * Order matters here: mContext, sp and token must be set before initView and setView_top,
	 * because setView_top at once sends the first tab's request with the token.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getContext();
		// The same preferences file is read again in onClick for is_vip.
		sp = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
		token = sp.getString("token", "");

		// Registered on the host context, so broadcasts update any list, not only the one whose
		// tab is showing.
		myReceiver = new MyBroadcastReciver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.syvetor.swindr.refreshlikelist");
		intentFilter.addAction("com.syvetor.swindr.refreshbookmarklist");
		intentFilter.addAction("com.syvetor.swindr.turnpage2");
		intentFilter.addAction("com.syvetor.swindr.like_unread_cnt");
		// Registration happens on every view creation and is balanced by the single unregister in
		// onDestroyView.
		mContext.registerReceiver(myReceiver, intentFilter);

		// Built with setCannel(false) and reused by DeleteYouLike and DeleteLikeYou.
		dialog_loading = new Dialog_Loading.Builder(mContext);
		dialog_loading.setCannel(false);

		View view = inflater.inflate(R.layout.fragment_main_2, container, false);
		// initView must run before setView_top, which styles the tab labels and layouts it looks
		// up.
		initView(view);
		setView_top();

		return view;
	}

	/**
	 * Unregisters before the base teardown. Unregistering a receiver that isn't registered throws,
	 * so this call must stay paired one-to-one with the registration in onCreateView.
	 */
	@Override
	public void onDestroyView() {
		mContext.unregisterReceiver(myReceiver);
		super.onDestroyView();
	}

	/**
	 * Looks up every view and wires the three tabs the same way. Each gets a SwipeRefreshLayout
	 * around a SwipeRecyclerView, a vertical wrap-content layout manager, a default item animator,
	 * and a touch guard tied to that tab's busy flag.
	 */
	private void initView(View view) {
		tv_youlike = (TextView) view.findViewById(R.id.tv_youlike);
		tv_likeyou = (TextView) view.findViewById(R.id.tv_likeyou);
		tv_bookmarks = (TextView) view.findViewById(R.id.tv_bookmarks);
		layout_youlike_data = (LinearLayout) view
				.findViewById(R.id.layout_youlike_data);
		layout_likeyou_data = (LinearLayout) view
				.findViewById(R.id.layout_likeyou_data);
		layout_bookmarks_data = (LinearLayout) view
				.findViewById(R.id.layout_bookmarks_data);
		layout_noinfo_youlike = (LinearLayout) view
				.findViewById(R.id.layout_noinfo_youlike);
		layout_noinfo_likeyou = (LinearLayout) view
				.findViewById(R.id.layout_noinfo_likeyou);
		layout_noinfo_bookmarks = (LinearLayout) view
				.findViewById(R.id.layout_noinfo_bookmarks);

		layout_refresh = (LinearLayout) view.findViewById(R.id.layout_refresh);
		img_refresh = (ImageView) view.findViewById(R.id.img_refresh);
		img_refresh_youlike = (ImageView) view
				.findViewById(R.id.img_refresh_youlike);
		img_refresh_likeyou = (ImageView) view
				.findViewById(R.id.img_refresh_likeyou);
		img_refresh_bookmarks = (ImageView) view
				.findViewById(R.id.img_refresh_bookmarks);

		// All six tap targets share this fragment's onClick, which tells them apart by object
		// identity.
		tv_youlike.setOnClickListener(this);
		tv_likeyou.setOnClickListener(this);
		tv_bookmarks.setOnClickListener(this);
		img_refresh_youlike.setOnClickListener(this);
		img_refresh_likeyou.setOnClickListener(this);
		img_refresh_bookmarks.setOnClickListener(this);

		mSwipeRefreshWidget_youlike = (SwipeRefreshLayout) view
				.findViewById(R.id.swipe_refresh_widget_youlike);
		listview_youlike = (SwipeRecyclerView) view
				.findViewById(R.id.listview_youlike);
		mSwipeRefreshWidget_youlike.setColorSchemeResources(R.color.color1,
				R.color.color2, R.color.color3, R.color.color4);
		// The pull spinner travels from -50 px to 50 dp, converted to pixels for this screen. At a
		// density of 2.0 that end offset is 100 px.
		mSwipeRefreshWidget_youlike.setProgressViewOffset(true, -50,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						50, getResources().getDisplayMetrics()));
		mSwipeRefreshWidget_youlike.setSize(SwipeRefreshLayout.DEFAULT);
		// Hands the swipe widget to the list, so its pull gesture reaches onRefresh and its
		// end-of-list scroll reaches onUpLoad on this fragment.
		listview_youlike.setOnRefreshAndLoadListener(
				mSwipeRefreshWidget_youlike, this);
		// Lets RecyclerView skip relayout of the list itself when rows change.
		listview_youlike.setHasFixedSize(true);
		mLayoutManager_youlike = new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL,
				false);
		listview_youlike.setLayoutManager(mLayoutManager_youlike);
		listview_youlike.setItemAnimator(new DefaultItemAnimator());
		// Returning true consumes the touch, so while a request for this tab is in flight the list
		// ignores scrolls and pulls. The flag is cleared in every answer of that tab's Query
		// method.
		listview_youlike.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return mIsRefreshing_youlike;
			}
		});

		mSwipeRefreshWidget_likeyou = (SwipeRefreshLayout) view
				.findViewById(R.id.swipe_refresh_widget_likeyou);
		listview_likeyou = (SwipeRecyclerView) view
				.findViewById(R.id.listview_likeyou);
		mSwipeRefreshWidget_likeyou.setColorSchemeResources(R.color.color1,
				R.color.color2, R.color.color3, R.color.color4);
		mSwipeRefreshWidget_likeyou.setProgressViewOffset(true, -50,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						50, getResources().getDisplayMetrics()));
		mSwipeRefreshWidget_likeyou.setSize(SwipeRefreshLayout.DEFAULT);
		listview_likeyou.setOnRefreshAndLoadListener(mSwipeRefreshWidget_likeyou, this);
		listview_likeyou.setHasFixedSize(true);
		mLayoutManager_likeyou = new WrapContentLinearLayoutManager(mContext,
				LinearLayoutManager.VERTICAL, false);
		listview_likeyou.setLayoutManager(mLayoutManager_likeyou);
		listview_likeyou.setItemAnimator(new DefaultItemAnimator());
		listview_likeyou.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mIsRefreshing_likeyou;
			}
		});

		mSwipeRefreshWidget_bookmark = (SwipeRefreshLayout) view
				.findViewById(R.id.swipe_refresh_widget_bookmark);
		listview_bookmark = (SwipeRecyclerView) view
				.findViewById(R.id.listview_bookmark);
		mSwipeRefreshWidget_bookmark.setColorSchemeResources(R.color.color1,
				R.color.color2, R.color.color3, R.color.color4);
		mSwipeRefreshWidget_bookmark.setProgressViewOffset(true, -50,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						50, getResources().getDisplayMetrics()));
		mSwipeRefreshWidget_bookmark.setSize(SwipeRefreshLayout.DEFAULT);
		listview_bookmark.setOnRefreshAndLoadListener(
				mSwipeRefreshWidget_bookmark, this);
		listview_bookmark.setHasFixedSize(true);
		mLayoutManager_bookmark = new WrapContentLinearLayoutManager(mContext,
				LinearLayoutManager.VERTICAL, false);
		listview_bookmark.setLayoutManager(mLayoutManager_bookmark);
		listview_bookmark.setItemAnimator(new DefaultItemAnimator());
		listview_bookmark.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mIsRefreshing_bookmark;
			}
		});

		tv_unread_cnt = (TextView) view.findViewById(R.id.tv_unread_cnt);
	}

	/**
	 * Restyles the three tab labels so only the one at index is highlighted, shows only that tab's
	 * data layout, and starts a first load for it. For index 1, the middle label gets white text
	 * and the mid_on background, and QueryLikeYouUsers runs with type 1. An index outside 0 to 2
	 * changes nothing.
	 */
	private void setView_top() {
		if (index == 0) {
			tv_youlike.setTextColor(getResources().getColor(R.color.white));
			tv_likeyou.setTextColor(getResources()
					.getColor(R.color.textcolor_blue));
			tv_bookmarks.setTextColor(getResources().getColor(
					R.color.textcolor_blue));
			tv_youlike.setBackgroundResource(R.drawable.top_bg_left_on);
			tv_likeyou.setBackgroundResource(R.drawable.top_bg_mid_off);
			tv_bookmarks.setBackgroundResource(R.drawable.top_bg_right_off);
			layout_youlike_data.setVisibility(View.VISIBLE);
			layout_likeyou_data.setVisibility(View.GONE);
			layout_bookmarks_data.setVisibility(View.GONE);
			// Type 1 means that coming back to a tab that already has data sends no request; at
			// most it reattaches an adapter.
			flashtype_youlike = 1;
			QueryYouLikeUsers();
		} else if (index == 1) {
			tv_youlike.setTextColor(getResources().getColor(
					R.color.textcolor_blue));
			tv_likeyou.setTextColor(getResources().getColor(R.color.white));
			tv_bookmarks.setTextColor(getResources().getColor(
					R.color.textcolor_blue));
			tv_youlike.setBackgroundResource(R.drawable.top_bg_left_off);
			tv_likeyou.setBackgroundResource(R.drawable.top_bg_mid_on);
			tv_bookmarks.setBackgroundResource(R.drawable.top_bg_right_off);
			layout_youlike_data.setVisibility(View.GONE);
			layout_likeyou_data.setVisibility(View.VISIBLE);
			layout_bookmarks_data.setVisibility(View.GONE);
			flashtype_likeyou = 1;
			QueryLikeYouUsers();
		} else if (index == 2) {
			tv_youlike.setTextColor(getResources().getColor(
					R.color.textcolor_blue));
			tv_likeyou.setTextColor(getResources().getColor(
					R.color.textcolor_blue));
			tv_bookmarks.setTextColor(getResources().getColor(R.color.white));
			tv_youlike.setBackgroundResource(R.drawable.top_bg_left_off);
			tv_likeyou.setBackgroundResource(R.drawable.top_bg_mid_off);
			tv_bookmarks.setBackgroundResource(R.drawable.top_bg_right_on);
			layout_youlike_data.setVisibility(View.GONE);
			layout_likeyou_data.setVisibility(View.GONE);
			layout_bookmarks_data.setVisibility(View.VISIBLE);
			flashtype_bookmark = 1;
			QueryBookmarkUsers();
		}
	}

	/**
	 * Hides all three data layouts and shows the spinner layout. EndTurnRound must run in every
	 * answer, or the lists stay hidden behind the spinner.
	 */
	private void StartTurnRound() {
		layout_youlike_data.setVisibility(View.GONE);
		layout_likeyou_data.setVisibility(View.GONE);
		layout_bookmarks_data.setVisibility(View.GONE);
		layout_refresh.setVisibility(View.VISIBLE);
		// 加载动画
		Animation operatingAnim = AnimationUtils.loadAnimation(mContext,
				R.anim.turnaround);
		// 使用ImageView显示动画
		LinearInterpolator lin = new LinearInterpolator();
		// A linear interpolator keeps the turnaround rotation at a constant speed, so repeated
		// cycles join without a visible slow-down.
		operatingAnim.setInterpolator(lin);
		img_refresh.startAnimation(operatingAnim);
	}

	/**
	 * Shows the data layout of whichever tab is selected when the answer arrives, which may differ
	 * from the tab that asked, then hides and stops the spinner.
	 */
	private void EndTurnRound() {
		if (index == 0) {
			layout_youlike_data.setVisibility(View.VISIBLE);
		} else if (index == 1) {
			layout_likeyou_data.setVisibility(View.VISIBLE);
		} else if (index == 2) {
			layout_bookmarks_data.setVisibility(View.VISIBLE);
		}
		layout_refresh.setVisibility(View.GONE);
		img_refresh.clearAnimation();
	}

	/**
	 * Fetches page_youlike of the users the account likes; flashtype_youlike picks the behaviour.
	 * Type 1 loads only into an empty list, behind the full spinner, and shows the noinfo layout
	 * on failure. Types 3 and 4 run under the swipe widget, 4 replacing the list and 3 appending
	 * to it. Example: with 20 per page and page_youlike at 3, a type 3 answer of 7 users grows the
	 * list from 40 to 47 rows.
	 */
	private void QueryYouLikeUsers() {
		if (flashtype_youlike == 1) {
			// A null or empty list counts as not loaded, so a prior empty answer or failure is
			// fetched again here.
			if (userInfoVec_youlike == null || userInfoVec_youlike.size() <= 0) {
				StartTurnRound();
				ApiClient.getApiService()
						.queryYouLikeUsers(token, page_youlike, per_page)
						.enqueue(new BaseCallback<UserInfoList>() {

							@Override
							protected void onSuccess(
									Call<Result<UserInfoList>> call,
									UserInfoList data) {
								// The spinner ends and the busy state clears before the list
								// contents change.
								EndTurnRound();
								mIsRefreshing_youlike = false;
								mSwipeRefreshWidget_youlike.setRefreshing(false);

								// A null payload clears the spinner and busy state but leaves both
								// the list and the noinfo layout as they were.
								if (data != null) {
									userInfoVec_youlike = data.users;
									total_youlike = data.total;
									// An empty answer swaps the list for the noinfo layout. Any
									// users get a fresh adapter, which reads userInfoVec_youlike
									// through the fragment.
									if (userInfoVec_youlike == null
											|| userInfoVec_youlike.size() <= 0) {
										mSwipeRefreshWidget_youlike
												.setVisibility(View.GONE);
										layout_noinfo_youlike
												.setVisibility(View.VISIBLE);
									} else {
										mSwipeRefreshWidget_youlike
												.setVisibility(View.VISIBLE);
										layout_noinfo_youlike
												.setVisibility(View.GONE);
										userInfoAdapter_youlike = new UserInfoYouLikeAdapter();
										listview_youlike
												.setAdapter(userInfoAdapter_youlike);
									}
								}
							}

							// A failed first load is shown like an empty one. A tap on
							// img_refresh_youlike calls this method again with type 1 to retry.
							@Override
							protected void onFail(
									Call<Result<UserInfoList>> call,
									@Nullable Throwable t,
									@Nullable Response<Result<UserInfoList>> response) {
								EndTurnRound();
								mIsRefreshing_youlike = false;
								mSwipeRefreshWidget_youlike.setRefreshing(false);

								// Hiding the swipe widget also removes pull-to-refresh until a
								// later answer with users shows it again.
								mSwipeRefreshWidget_youlike
										.setVisibility(View.GONE);
								layout_noinfo_youlike
										.setVisibility(View.VISIBLE);
							}
						});
			} else if (listview_youlike.getAdapter() == null) {
				// A new view of a held list: show it there.
				userInfoAdapter_youlike = new UserInfoYouLikeAdapter();
				listview_youlike.setAdapter(userInfoAdapter_youlike);
			}
		} else if (flashtype_youlike == 3 || flashtype_youlike == 4) {
			// The answer is handled as the load it was asked for, even if a tab switch reset the type meanwhile.
			final int flashtype = flashtype_youlike;
			// Types 3 and 4 skip the full spinner; progress shows in the swipe widget or the
			// footer row instead.
			ApiClient.getApiService()
					.queryYouLikeUsers(token, page_youlike, per_page)
					.enqueue(new BaseCallback<UserInfoList>() {

						@Override
						protected void onSuccess(
								Call<Result<UserInfoList>> call,
								UserInfoList data) {
							// Clearing the flag re-enables touches on the list straight away.
							mIsRefreshing_youlike = false;
							mSwipeRefreshWidget_youlike.setRefreshing(false);

							if (data != null) {
								// Type 4 reloads from page 1, so the list object is replaced
								// rather than appended to, and a new adapter resets the view to
								// the top rows.
								if (flashtype == 4) {
									userInfoVec_youlike = data.users;
									total_youlike = data.total;
									if (userInfoVec_youlike == null
											|| userInfoVec_youlike.size() <= 0) {
										mSwipeRefreshWidget_youlike
												.setVisibility(View.GONE);
										layout_noinfo_youlike
												.setVisibility(View.VISIBLE);
									} else {
										mSwipeRefreshWidget_youlike
												.setVisibility(View.VISIBLE);
										layout_noinfo_youlike
												.setVisibility(View.GONE);
										userInfoAdapter_youlike = new UserInfoYouLikeAdapter();
										listview_youlike
												.setAdapter(userInfoAdapter_youlike);
									}
								} else {
									// Ends the list's load-more state before the new rows arrive,
									// even when the page brings no users.
									listview_youlike.completeLoad();
									if (data.users != null) {
										// Rows are added in server order after the existing ones,
										// and one notifyDataSetChanged then redraws the whole
										// list.
										for (int i = 0; i < data.users.size(); i++) {
											userInfoVec_youlike
													.add(data.users.get(i));
										}
										userInfoAdapter_youlike
												.notifyDataSetChanged();
									}
								}
							}
						}

						@Override
						protected void onFail(
								Call<Result<UserInfoList>> call,
								@Nullable Throwable t,
								@Nullable Response<Result<UserInfoList>> response) {
							mIsRefreshing_youlike = false;
							mSwipeRefreshWidget_youlike.setRefreshing(false);
							// Only a failed load more undoes its page step. onUpLoad had already
							// advanced the page, so page 3 goes back to 2 and the next scroll to
							// the end asks for 3 again. A failed refresh keeps the old list on
							// screen.
							if (flashtype == 3) {
								page_youlike--;
								listview_youlike.completeLoad();
							}
						}
					});
		}
	}

	/**
	 * Same three load types as QueryYouLikeUsers, for the users who like the account. It uses the
	 * likeyou page, type, busy flag, total and widgets. Besides the tab and onRefresh, the
	 * like_unread_cnt broadcast triggers a type 4 reload here.
	 */
	private void QueryLikeYouUsers() {
		if (flashtype_likeyou == 1) {
			// As for the first tab, an empty or null list is what allows a type 1 request.
			if (userInfoVec_likeyou == null || userInfoVec_likeyou.size() <= 0) {
				StartTurnRound();
				ApiClient.getApiService()
						.queryLikeYouUsers(token, page_likeyou, per_page)
						.enqueue(new BaseCallback<UserInfoList>() {

							@Override
							protected void onSuccess(
									Call<Result<UserInfoList>> call,
									UserInfoList data) {
								EndTurnRound();
								mIsRefreshing_likeyou = false;
								mSwipeRefreshWidget_likeyou.setRefreshing(false);

								if (data != null) {
									// The answer's total drives the footer rule in
									// UserInfoLikeYouAdapter.
									userInfoVec_likeyou = data.users;
									total_likeyou = data.total;
									if (userInfoVec_likeyou == null
											|| userInfoVec_likeyou.size() <= 0) {
										mSwipeRefreshWidget_likeyou
												.setVisibility(View.GONE);
										layout_noinfo_likeyou
												.setVisibility(View.VISIBLE);
									} else {
										mSwipeRefreshWidget_likeyou
												.setVisibility(View.VISIBLE);
										layout_noinfo_likeyou
												.setVisibility(View.GONE);
										userInfoAdapter_likeyou = new UserInfoLikeYouAdapter();
										listview_likeyou
												.setAdapter(userInfoAdapter_likeyou);
									}
								}
							}

							@Override
							protected void onFail(
									Call<Result<UserInfoList>> call,
									@Nullable Throwable t,
									@Nullable Response<Result<UserInfoList>> response) {
								EndTurnRound();
								mIsRefreshing_likeyou = false;
								mSwipeRefreshWidget_likeyou.setRefreshing(false);

								mSwipeRefreshWidget_likeyou
										.setVisibility(View.GONE);
								layout_noinfo_likeyou
										.setVisibility(View.VISIBLE);
							}
						});
			} else if (listview_likeyou.getAdapter() == null) {
				// A new view of a held list: show it there.
				userInfoAdapter_likeyou = new UserInfoLikeYouAdapter();
				listview_likeyou.setAdapter(userInfoAdapter_likeyou);
			}
		} else if (flashtype_likeyou == 3 || flashtype_likeyou == 4) {
			// The answer is handled as the load it was asked for, even if a tab switch reset the type meanwhile.
			final int flashtype = flashtype_likeyou;
			ApiClient.getApiService()
					.queryLikeYouUsers(token, page_likeyou, per_page)
					.enqueue(new BaseCallback<UserInfoList>() {

						@Override
						protected void onSuccess(
								Call<Result<UserInfoList>> call,
								UserInfoList data) {
							mIsRefreshing_likeyou = false;
							mSwipeRefreshWidget_likeyou.setRefreshing(false);

							if (data != null) {
								// A type 4 answer replaces userInfoVec_likeyou, so rows from
								// earlier pages are dropped.
								if (flashtype == 4) {
									userInfoVec_likeyou = data.users;
									total_likeyou = data.total;
									if (userInfoVec_likeyou == null
											|| userInfoVec_likeyou.size() <= 0) {
										mSwipeRefreshWidget_likeyou
												.setVisibility(View.GONE);
										layout_noinfo_likeyou
												.setVisibility(View.VISIBLE);
									} else {
										mSwipeRefreshWidget_likeyou
												.setVisibility(View.VISIBLE);
										layout_noinfo_likeyou
												.setVisibility(View.GONE);
										userInfoAdapter_likeyou = new UserInfoLikeYouAdapter();
										listview_likeyou
												.setAdapter(userInfoAdapter_likeyou);
									}
								} else {
									listview_likeyou.completeLoad();
									if (data.users != null) {
										for (int i = 0; i < data.users.size(); i++) {
											userInfoVec_likeyou
													.add(data.users.get(i));
										}
										userInfoAdapter_likeyou
												.notifyDataSetChanged();
									}
								}
							}
						}

						@Override
						protected void onFail(
								Call<Result<UserInfoList>> call,
								@Nullable Throwable t,
								@Nullable Response<Result<UserInfoList>> response) {
							mIsRefreshing_likeyou = false;
							mSwipeRefreshWidget_likeyou.setRefreshing(false);
							// Rolls back the page step made by onUpLoad so the same page is asked
							// for on the next scroll.
							if (flashtype == 3) {
								page_likeyou--;
								listview_likeyou.completeLoad();
							}
						}
					});
		}
	}

	/**
	 * Same three load types as QueryYouLikeUsers, for the bookmarked users, through
	 * queryBookMarkList. The refreshbookmarklist broadcast reaches this method with type 4.
	 */
	private void QueryBookmarkUsers() {
		if (flashtype_bookmark == 1) {
			// Only an empty or null bookmark list lets a type 1 call send a request.
			if (userInfoVec_bookmark == null || userInfoVec_bookmark.size() <= 0) {
				StartTurnRound();
				ApiClient.getApiService()
						.queryBookMarkList(token, page_bookmark, per_page)
						.enqueue(new BaseCallback<UserInfoList>() {

							@Override
							protected void onSuccess(
									Call<Result<UserInfoList>> call,
									UserInfoList data) {
								EndTurnRound();
								mIsRefreshing_bookmark = false;
								mSwipeRefreshWidget_bookmark.setRefreshing(false);

								if (data != null) {
									// The total stored here tells UserInfoBookmarksAdapter when to
									// hide the footer spinner.
									userInfoVec_bookmark = data.users;
									total_bookmark = data.total;
									if (userInfoVec_bookmark == null
											|| userInfoVec_bookmark.size() <= 0) {
										mSwipeRefreshWidget_bookmark
												.setVisibility(View.GONE);
										layout_noinfo_bookmarks
												.setVisibility(View.VISIBLE);
									} else {
										mSwipeRefreshWidget_bookmark
												.setVisibility(View.VISIBLE);
										layout_noinfo_bookmarks
												.setVisibility(View.GONE);
										userInfoAdapter_bookmark = new UserInfoBookmarksAdapter();
										listview_bookmark
												.setAdapter(userInfoAdapter_bookmark);
									}
								}
							}

							@Override
							protected void onFail(
									Call<Result<UserInfoList>> call,
									@Nullable Throwable t,
									@Nullable Response<Result<UserInfoList>> response) {
								EndTurnRound();
								mIsRefreshing_bookmark = false;
								mSwipeRefreshWidget_bookmark.setRefreshing(false);

								mSwipeRefreshWidget_bookmark
										.setVisibility(View.GONE);
								layout_noinfo_bookmarks
										.setVisibility(View.VISIBLE);
							}
						});
			} else if (listview_bookmark.getAdapter() == null) {
				// A new view of a held list: show it there.
				userInfoAdapter_bookmark = new UserInfoBookmarksAdapter();
				listview_bookmark.setAdapter(userInfoAdapter_bookmark);
			}
		} else if (flashtype_bookmark == 3 || flashtype_bookmark == 4) {
			// The answer is handled as the load it was asked for, even if a tab switch reset the type meanwhile.
			final int flashtype = flashtype_bookmark;
			ApiClient.getApiService()
					.queryBookMarkList(token, page_bookmark, per_page)
					.enqueue(new BaseCallback<UserInfoList>() {

						@Override
						protected void onSuccess(
								Call<Result<UserInfoList>> call,
								UserInfoList data) {
							mIsRefreshing_bookmark = false;
							mSwipeRefreshWidget_bookmark.setRefreshing(false);

							if (data != null) {
								// A reload replaces the list object, so bookmark flags changed
								// locally since the last load give way to the server's values.
								if (flashtype == 4) {
									userInfoVec_bookmark = data.users;
									total_bookmark = data.total;
									if (userInfoVec_bookmark == null
											|| userInfoVec_bookmark.size() <= 0) {
										mSwipeRefreshWidget_bookmark
												.setVisibility(View.GONE);
										layout_noinfo_bookmarks
												.setVisibility(View.VISIBLE);
									} else {
										mSwipeRefreshWidget_bookmark
												.setVisibility(View.VISIBLE);
										layout_noinfo_bookmarks
												.setVisibility(View.GONE);
										userInfoAdapter_bookmark = new UserInfoBookmarksAdapter();
										listview_bookmark
												.setAdapter(userInfoAdapter_bookmark);
									}
								} else {
									listview_bookmark.completeLoad();
									if (data.users != null) {
										for (int i = 0; i < data.users.size(); i++) {
											userInfoVec_bookmark.add(data.users
													.get(i));
										}
										userInfoAdapter_bookmark
												.notifyDataSetChanged();
									}
								}
							}
						}

						@Override
						protected void onFail(
								Call<Result<UserInfoList>> call,
								@Nullable Throwable t,
								@Nullable Response<Result<UserInfoList>> response) {
							mIsRefreshing_bookmark = false;
							mSwipeRefreshWidget_bookmark.setRefreshing(false);
							// Page 2 would return to 1 here, so the next load more asks for page 2
							// again.
							if (flashtype == 3) {
								page_bookmark--;
								listview_bookmark.completeLoad();
							}
						}
					});
		}
	}

	/**
	 * Asks the server to bookmark user_id. On success it marks the first matching entry of the
	 * bookmark list with is_bookmarked 1 and redraws that list. Only the bookmark list is updated
	 * here; the other two lists keep their flags. Failures go to BaseCallback's own onFail.
	 */
	private void BookMarkUser(final int user_id) {
		ApiClient.getApiService().bookmarkUser(token, user_id)
				.enqueue(new BaseCallback<Void>() {

					@Override
					protected void onSuccess(Call<Result<Void>> call,
							Void data) {
						// Stops at the first entry with this user_id. An id not in the list
						// changes nothing but still triggers the redraw below.
						for (int i = 0; i < userInfoVec_bookmark.size(); i++) {
							UserInfo model = userInfoVec_bookmark.get(i);
							if (model.user_id == user_id) {
								model.is_bookmarked = 1;
								break;
							}
						}
						// The adapter exists only after an answer with at least one bookmark,
						// hence the null check.
						if (userInfoAdapter_bookmark != null) {
							userInfoAdapter_bookmark.notifyDataSetChanged();
						}
					}

					@Override
					protected void onFail(Call<Result<Void>> call,
							@Nullable Throwable t,
							@Nullable Response<Result<Void>> response) {
						super.onFail(call, t, response);
					}
				});
	}

	/**
	 * Mirror of BookMarkUser. On success the first matching bookmark entry gets is_bookmarked 0,
	 * so its icon shows bookmark_off on the next bind, while the row stays in the list until a
	 * reload.
	 */
	private void UnBookMarkUser(final int user_id) {
		ApiClient.getApiService().unbookmarkUser(token, user_id)
				.enqueue(new BaseCallback<Void>() {

					@Override
					protected void onSuccess(Call<Result<Void>> call,
							Void data) {
						for (int i = 0; i < userInfoVec_bookmark.size(); i++) {
							UserInfo model = userInfoVec_bookmark.get(i);
							if (model.user_id == user_id) {
								// The same loop and single-match rule as in BookMarkUser, with the
								// flag cleared instead of set.
								model.is_bookmarked = 0;
								break;
							}
						}
						if (userInfoAdapter_bookmark != null) {
							userInfoAdapter_bookmark.notifyDataSetChanged();
						}
					}

					@Override
					protected void onFail(Call<Result<Void>> call,
							@Nullable Throwable t,
							@Nullable Response<Result<Void>> response) {
						super.onFail(call, t, response);
					}
				});
	}

	/**
	 * Removes to_id from the users the account likes, with the loading dialog up until the answer.
	 * On success it calls onRefresh, which reloads page 1 of whichever tab index selects. The call
	 * comes from a long press in the first tab's rows.
	 */
	private void DeleteYouLike(final int to_id) {
		if (dialog_loading != null) {
			dialog_loading.create().show();
		}
		ApiClient.getApiService().deleteYouLikeList(token, to_id)
				.enqueue(new BaseCallback<Void>() {

					@Override
					protected void onSuccess(Call<Result<Void>> call,
							Void data) {
						if (dialog_loading != null) {
							dialog_loading.DialogStop();
						}
						// Reloading from page 1 drops the deleted row, since the list is rebuilt
						// from the server's answer.
						onRefresh();
					}

					@Override
					protected void onFail(Call<Result<Void>> call,
							@Nullable Throwable t,
							@Nullable Response<Result<Void>> response) {
						if (dialog_loading != null) {
							dialog_loading.DialogStop();
						}
						super.onFail(call, t, response);
					}
				});
	}

	/**
	 * Like DeleteYouLike, for the users who like the account. Each answer stops the dialog, and a
	 * success reloads the selected tab through onRefresh.
	 */
	private void DeleteLikeYou(final int to_id) {
		if (dialog_loading != null) {
			dialog_loading.create().show();
		}
		ApiClient.getApiService().deleteLikeYouList(token, to_id)
				.enqueue(new BaseCallback<Void>() {

					@Override
					protected void onSuccess(Call<Result<Void>> call,
							Void data) {
						if (dialog_loading != null) {
							dialog_loading.DialogStop();
						}
						// Reloads page 1 of the selected tab.
						onRefresh();
					}

					@Override
					protected void onFail(Call<Result<Void>> call,
							@Nullable Throwable t,
							@Nullable Response<Result<Void>> response) {
						if (dialog_loading != null) {
							dialog_loading.DialogStop();
						}
						super.onFail(call, t, response);
					}
				});
	}

	/**
	 * Routes taps by view identity. The first and third tab labels switch freely; the second opens
	 * only when the stored is_vip is non-zero. Tapping the tab already selected does nothing,
	 * since setView_top runs only when index changes.
	 */
	@Override
	public void onClick(View v) {
		if (v == tv_youlike) {
			if (index != 0) {
				index = 0;
				setView_top();
			}
		} else if (v == tv_likeyou) {
			// A missing is_vip entry reads as 0, so accounts without the flag take the payment
			// path.
			if (sp.getInt("is_vip", 0) == 0) {
				// With Google Play available the user goes to ActivityPayVIP with 3 as the index
				// extra. Otherwise a one-button dialog shows the zhifu_tip message and closes on
				// tap.
				if (MarketUtils.CheckSupportGooglePlay(mContext)) {
					Intent intent = new Intent();
					intent.setClass(mContext, ActivityPayVIP.class);
					intent.putExtra("index", 3);
					startActivity(intent);
				} else {
					// 对话框
					Dialog_Model.Builder builder = new Dialog_Model.Builder(
							mContext);
					builder.setCannel(true);
					builder.setMessage(getResources().getString(
							R.string.zhifu_tip));
					builder.setPositiveButton(
							getResources().getString(R.string.done),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				}
			} else {
				// A VIP switch to this tab also starts its first load through setView_top.
				if (index != 1) {
					index = 1;
					setView_top();
				}
			}
		} else if (v == tv_bookmarks) {
			if (index != 2) {
				index = 2;
				setView_top();
			}
		} else if (v == img_refresh_youlike) {
			// Reruns the first-load path for that tab, so a tap fetches only when its list is
			// empty, as after a failed or empty first load. Otherwise it only reattaches an
			// adapter.
			flashtype_youlike = 1;
			QueryYouLikeUsers();
		} else if (v == img_refresh_likeyou) {
			flashtype_likeyou = 1;
			QueryLikeYouUsers();
		} else if (v == img_refresh_bookmarks) {
			flashtype_bookmark = 1;
			QueryBookmarkUsers();
		}
	}

	/**
	 * Called when the visible list is scrolled to its end. It marks that tab busy, steps its page
	 * forward and appends the next page.
	 */
	@Override
	public void onUpLoad() {
		if (index == 0) {
			mIsRefreshing_youlike = true;
			flashtype_youlike = 3;
			// After the first page, page_youlike goes from 1 to 2 and the request asks for page 2
			// with 20 per page. A failed answer steps it back to 1.
			page_youlike++;
			QueryYouLikeUsers();
		} else if (index == 1) {
			mIsRefreshing_likeyou = true;
			flashtype_likeyou = 3;
			page_likeyou++;
			QueryLikeYouUsers();
		} else if (index == 2) {
			mIsRefreshing_bookmark = true;
			flashtype_bookmark = 3;
			page_bookmark++;
			QueryBookmarkUsers();
		}
	}

	/**
	 * Pull-to-refresh and successful deletes land here. It reloads page 1 of the selected tab with
	 * type 4, which replaces that tab's list.
	 */
	@Override
	public void onRefresh() {
		if (index == 0) {
			mIsRefreshing_youlike = true;
			flashtype_youlike = 4;
			page_youlike = 1;
			QueryYouLikeUsers();
		} else if (index == 1) {
			mIsRefreshing_likeyou = true;
			flashtype_likeyou = 4;
			page_likeyou = 1;
			QueryLikeYouUsers();
		} else if (index == 2) {
			mIsRefreshing_bookmark = true;
			flashtype_bookmark = 4;
			page_bookmark = 1;
			QueryBookmarkUsers();
		}
	}

	/**
	 * Adapter for the you-like list. It reads userInfoVec_youlike and total_youlike from the
	 * fragment on every call, so it always sees the fragment's current list object. Rows open the
	 * profile or a message screen and delete on long press; the bookmark icon is hidden.
	 */
	public class UserInfoYouLikeAdapter extends
			SwipeRecyclerViewAdapter {
		/**
		 * TYPE_NULL is a blank placeholder row, TYPE_FOOTER the load-more spinner row, TYPE_ITEM a
		 * user row.
		 */
		private static final int TYPE_NULL = -1;
		private static final int TYPE_FOOTER = 1;
		protected static final int TYPE_ITEM = 10;

		/**
		 * Counts user rows only; getItemViewType compares positions against getItemCount from the
		 * base adapter.
		 */
		@Override
		public int GetItemCount() {
			return userInfoVec_youlike.size();
		}

		@Override
		public int getItemViewType(int position) {
			// Only the last position is special. When the base adapter's isFullScreen is set it
			// becomes the footer spinner, otherwise a blank placeholder; every other position is a
			// user row.
			if (!isFullScreen && position + 1 == getItemCount()) {
				return TYPE_NULL;
			} else if (isFullScreen && position + 1 == getItemCount()) {
				return TYPE_FOOTER;
			} else {
				return TYPE_ITEM;
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder holder = null;
			// 底部footer的布局
			if (viewType == TYPE_FOOTER) {
				// Inflating with a null parent drops the layout's root params, which is why
				// explicit ones are set next.
				View view = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.refresh_footer, null);
				// 这里对高度进行一下约束
				view.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				// The footer holder is kept in the base adapter's footerHolder field as well as
				// returned.
				footerHolder = new FooterViewHolder(view);
				holder = footerHolder;
			} else if (viewType == TYPE_NULL) {
				// A bare TextView serves as the blank last row when the list doesn't fill the
				// screen.
				holder = new NullViewHolder(new TextView(parent.getContext()));
			} else if (viewType == TYPE_ITEM) {
				View view = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.item_youlike, null);
				view.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				holder = new ItemViewHolder(view);
			}
			return holder;
		}

		/**
		 * Binds either the footer or the user row at position in userInfoVec_youlike.
		 */
		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof FooterViewHolder) {
				FooterViewHolder h = (FooterViewHolder) holder;
				// The footer spinner hides once every row is loaded. With total_youlike at 45 and
				// 20 per page, it spins at 20 and 40 rows and hides at 45.
				if (userInfoVec_youlike.size() >= total_youlike) {
					h.footerRiv.setVisibility(View.GONE);
				} else {
					// Rotates only while visible and while the base adapter's isComplete is false.
					if (h.footerRiv.getVisibility() == View.VISIBLE
							&& !isComplete) {
						h.footerRiv.startRotate();
					}
				}
			} else if (holder instanceof ItemViewHolder) {
				final UserInfo model = userInfoVec_youlike
						.get(position);

				((ItemViewHolder) holder).img_bookmark
						.setVisibility(View.GONE);
				((ItemViewHolder) holder).img_bookmark
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// A status of 1 blocks each row action with the
								// disable_account_tip_1 toast instead of the request or screen.
								if (model.status == 1) {
									Toast.makeText(
											mContext,
											getResources()
													.getString(
															R.string.disable_account_tip_1),
											Toast.LENGTH_SHORT).show();
								} else {
									// Toggles on the current flag: 0 bookmarks, 1 unbookmarks, and
									// any other value does nothing.
									if (model.is_bookmarked == 0) {
										BookMarkUser(model.user_id);
									} else if (model.is_bookmarked == 1) {
										UnBookMarkUser(model.user_id);
									}
								}
							}
						});

				// Only a non-empty photo_url is loaded; Picasso shows head_default until the
				// circle-cropped photo is ready.
				if (!model.photo_url.equals("")) {
					Picasso.with(mContext).load(model.photo_url)
							.placeholder(R.mipmap.head_default)
							.transform(new CircleTransform())
							.into(((ItemViewHolder) holder).img_head);
				}
				((ItemViewHolder) holder).img_head
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (model.status == 1) {
									Toast.makeText(
											mContext,
											getResources()
													.getString(
															R.string.disable_account_tip_1),
											Toast.LENGTH_SHORT).show();
								} else {
									// The profile screen gets the row's user_id and nickname as
									// extras.
									Intent intent = new Intent();
									intent.setClass(mContext,
											ActivityUserHomePage.class);
									intent.putExtra("user_id", model.user_id);
									intent.putExtra("nickname", model.nickname);
									startActivity(intent);
								}
							}
						});
				((ItemViewHolder) holder).tv_name
						.setText(model.nickname);

				// Scans members by type: type 1 fills member_male and type 2 member_female. If a
				// type repeats, the last entry wins.
				MemberInfo member_male = null, member_female = null;
				for (int i = 0; i < model.members.size(); i++) {
					MemberInfo tempModel = model.members.get(i);
					if (tempModel.type == 1) {
						member_male = tempModel;
					} else if (tempModel.type == 2) {
						member_female = tempModel;
					}
				}
				// gender picks the icon and background. 1 and 2 show one age from the matching
				// member; 3 shows both ages as male/female, such as 34/31. An age is set only when
				// the needed member exists, and any other gender value leaves the sex and age
				// views untouched.
				if (model.gender == 1) {
					((ItemViewHolder) holder).img_sex
							.setImageResource(R.mipmap.icon_male);
					((ItemViewHolder) holder).layout_info
							.setBackgroundResource(R.drawable.bg_banyuan_male);
					if (member_male != null) {
						((ItemViewHolder) holder).tv_age.setText(MarketUtils
								.GetUserAgeByBirthday(member_male.birth));
					}
				} else if (model.gender == 2) {
					((ItemViewHolder) holder).img_sex
							.setImageResource(R.mipmap.icon_female);
					((ItemViewHolder) holder).layout_info
							.setBackgroundResource(R.drawable.bg_banyuan_female);
					if (member_female != null) {
						((ItemViewHolder) holder).tv_age.setText(MarketUtils
								.GetUserAgeByBirthday(member_female.birth));
					}
				} else if (model.gender == 3) {
					((ItemViewHolder) holder).img_sex
							.setImageResource(R.mipmap.icon_couple);
					((ItemViewHolder) holder).layout_info
							.setBackgroundResource(R.drawable.bg_banyuan_couple);
					if (member_male != null && member_female != null) {
						((ItemViewHolder) holder).tv_age
								.setText(MarketUtils
										.GetUserAgeByBirthday(member_male.birth)
										+ "/"
										+ MarketUtils
												.GetUserAgeByBirthday(member_female.birth));
					}
				}

				// A missing country or state becomes an empty string before the info line is
				// formatted.
				String country_iso = "";
				String state_name = "";
				if (model.country != null) {
					country_iso = model.country.iso;
				}
				if (model.state != null) {
					state_name = model.state.name;
				}
				((ItemViewHolder) holder).tv_info
						.setText(MarketUtils.GetUserInfoByCondition_2(mContext,
								country_iso, state_name));

				((ItemViewHolder) holder).img_message
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (model.status == 1) {
									Toast.makeText(
											mContext,
											getResources()
													.getString(
															R.string.disable_account_tip_1),
											Toast.LENGTH_SHORT).show();
								} else {
									// The message screen gets the row's id, nickname, photo,
									// is_vip and is_other_side_sent as extras.
									Intent intent = new Intent();
									intent.setClass(mContext,
											ActivityMessage.class);
									intent.putExtra("user_id", model.user_id);
									intent.putExtra("nickname", model.nickname);
									intent.putExtra("photo_url", model.photo_url);
									intent.putExtra("is_vip", model.is_vip);
									intent.putExtra("is_other_side_sent",
											model.is_other_side_sent);
									startActivity(intent);
								}
							}
						});

				((ItemViewHolder) holder).layout_item
						.setOnLongClickListener(new OnLongClickListener() {
							// A long press asks for confirmation; the cancel button only closes
							// the dialog.
							@Override
							public boolean onLongClick(View v) {
								// 对话框
								Dialog_Model.Builder builder = new Dialog_Model.Builder(
										mContext);
								builder.setCannel(true);
								builder.setTitle(getResources().getString(
										R.string.message_delete_tip));
								builder.setNegativeButton(getResources()
										.getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										});
								builder.setPositiveButton(getResources()
										.getString(R.string.yes),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {

												// Only the yes button deletes, using this row's
												// user_id.
												DeleteYouLike(model.user_id);
												dialog.dismiss();
											}
										});
								builder.create().show();
								// Returning false reports the long press as not handled.
								return false;
							}
						});
			}
		}

		/**
		 * Looks up the row's child views once, so binding a recycled row needs no further lookups.
		 */
		public class ItemViewHolder extends RecyclerView.ViewHolder {
			public ImageView img_head;
			public ImageView img_bookmark;
			public ImageView img_message;
			public TextView tv_name;
			public TextView tv_info;
			public LinearLayout layout_item;
			public LinearLayout layout_info;
			public ImageView img_sex;
			public TextView tv_age;

			public ItemViewHolder(View itemView) {
				super(itemView);
				img_head = (ImageView) itemView.findViewById(R.id.img_head);
				img_bookmark = (ImageView) itemView
						.findViewById(R.id.img_bookmark);
				img_message = (ImageView) itemView
						.findViewById(R.id.img_message);
				tv_name = (TextView) itemView.findViewById(R.id.tv_name);
				tv_info = (TextView) itemView.findViewById(R.id.tv_info);
				layout_item = (LinearLayout) itemView
						.findViewById(R.id.layout_item);
				layout_info = (LinearLayout) itemView
						.findViewById(R.id.layout_info);
				img_sex = (ImageView) itemView.findViewById(R.id.img_sex);
				tv_age = (TextView) itemView.findViewById(R.id.tv_age);
			}
		}
	}

	/**
	 * Same layout, view types and footer rule as the you-like adapter, backed by
	 * userInfoVec_likeyou and total_likeyou. It adds an unviewed marker, and its long press
	 * deletes through DeleteLikeYou.
	 */
	public class UserInfoLikeYouAdapter extends
			SwipeRecyclerViewAdapter {
		private static final int TYPE_NULL = -1;
		private static final int TYPE_FOOTER = 1;
		protected static final int TYPE_ITEM = 10;

		@Override
		public int GetItemCount() {
			return userInfoVec_likeyou.size();
		}

		@Override
		public int getItemViewType(int position) {
			if (!isFullScreen && position + 1 == getItemCount()) {
				return TYPE_NULL;
			} else if (isFullScreen && position + 1 == getItemCount()) {
				return TYPE_FOOTER;
			} else {
				return TYPE_ITEM;
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder holder = null;
			// 底部footer的布局
			if (viewType == TYPE_FOOTER) {
				View view = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.refresh_footer, null);
				// 这里对高度进行一下约束
				view.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				footerHolder = new FooterViewHolder(view);
				holder = footerHolder;
			} else if (viewType == TYPE_NULL) {
				holder = new NullViewHolder(new TextView(parent.getContext()));
			} else if (viewType == TYPE_ITEM) {
				View view = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.item_youlike, null);
				view.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				holder = new ItemViewHolder(view);
			}
			return holder;
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof FooterViewHolder) {
				FooterViewHolder h = (FooterViewHolder) holder;
				// The same footer rule, against total_likeyou.
				if (userInfoVec_likeyou.size() >= total_likeyou) {
					h.footerRiv.setVisibility(View.GONE);
				} else {
					if (h.footerRiv.getVisibility() == View.VISIBLE
							&& !isComplete) {
						h.footerRiv.startRotate();
					}
				}
			} else if (holder instanceof ItemViewHolder) {
				final UserInfo model = userInfoVec_likeyou
						.get(position);

				((ItemViewHolder) holder).img_bookmark
						.setVisibility(View.GONE);
				((ItemViewHolder) holder).img_bookmark
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (model.status == 1) {
									Toast.makeText(
											mContext,
											getResources()
													.getString(
															R.string.disable_account_tip_1),
											Toast.LENGTH_SHORT).show();
								} else {
									if (model.is_bookmarked == 0) {
										BookMarkUser(model.user_id);
									} else if (model.is_bookmarked == 1) {
										UnBookMarkUser(model.user_id);
									}
								}
							}
						});

				if (!model.photo_url.equals("")) {
					Picasso.with(mContext).load(model.photo_url)
							.placeholder(R.mipmap.head_default)
							.transform(new CircleTransform())
							.into(((ItemViewHolder) holder).img_head);
				}
				((ItemViewHolder) holder).img_head
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (model.status == 1) {
									Toast.makeText(
											mContext,
											getResources()
													.getString(
															R.string.disable_account_tip_1),
											Toast.LENGTH_SHORT).show();
								} else {
									Intent intent = new Intent();
									intent.setClass(mContext,
											ActivityUserHomePage.class);
									intent.putExtra("user_id", model.user_id);
									intent.putExtra("nickname", model.nickname);
									startActivity(intent);
								}
							}
						});

				// is_viewed 0 shows the img_likeme marker and any other value hides it. Both
				// branches set it, so a recycled row never keeps a stale marker.
				if (model.is_viewed == 0) {
					((ItemViewHolder) holder).img_likeme
							.setVisibility(View.VISIBLE);
				} else {
					((ItemViewHolder) holder).img_likeme
							.setVisibility(View.GONE);
				}
				((ItemViewHolder) holder).tv_name
						.setText(model.nickname);

				MemberInfo member_male = null, member_female = null;
				for (int i = 0; i < model.members.size(); i++) {
					MemberInfo tempModel = model.members.get(i);
					if (tempModel.type == 1) {
						member_male = tempModel;
					} else if (tempModel.type == 2) {
						member_female = tempModel;
					}
				}
				if (model.gender == 1) {
					((ItemViewHolder) holder).img_sex
							.setImageResource(R.mipmap.icon_male);
					((ItemViewHolder) holder).layout_info
							.setBackgroundResource(R.drawable.bg_banyuan_male);
					if (member_male != null) {
						((ItemViewHolder) holder).tv_age.setText(MarketUtils
								.GetUserAgeByBirthday(member_male.birth));
					}
				} else if (model.gender == 2) {
					((ItemViewHolder) holder).img_sex
							.setImageResource(R.mipmap.icon_female);
					((ItemViewHolder) holder).layout_info
							.setBackgroundResource(R.drawable.bg_banyuan_female);
					if (member_female != null) {
						((ItemViewHolder) holder).tv_age.setText(MarketUtils
								.GetUserAgeByBirthday(member_female.birth));
					}
				} else if (model.gender == 3) {
					((ItemViewHolder) holder).img_sex
							.setImageResource(R.mipmap.icon_couple);
					((ItemViewHolder) holder).layout_info
							.setBackgroundResource(R.drawable.bg_banyuan_couple);
					if (member_male != null && member_female != null) {
						((ItemViewHolder) holder).tv_age
								.setText(MarketUtils
										.GetUserAgeByBirthday(member_male.birth)
										+ "/"
										+ MarketUtils
												.GetUserAgeByBirthday(member_female.birth));
					}
				}

				String country_iso = "";
				String state_name = "";
				if (model.country != null) {
					country_iso = model.country.iso;
				}
				if (model.state != null) {
					state_name = model.state.name;
				}
				((ItemViewHolder) holder).tv_info
						.setText(MarketUtils.GetUserInfoByCondition_2(mContext,
								country_iso, state_name));

				((ItemViewHolder) holder).img_message
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (model.status == 1) {
									Toast.makeText(
											mContext,
											getResources()
													.getString(
															R.string.disable_account_tip_1),
											Toast.LENGTH_SHORT).show();
								} else {
									Intent intent = new Intent();
									intent.setClass(mContext,
											ActivityMessage.class);
									intent.putExtra("user_id", model.user_id);
									intent.putExtra("nickname", model.nickname);
									intent.putExtra("photo_url", model.photo_url);
									intent.putExtra("is_vip", model.is_vip);
									intent.putExtra("is_other_side_sent",
											model.is_other_side_sent);
									startActivity(intent);
								}
							}
						});

				((ItemViewHolder) holder).layout_item
						.setOnLongClickListener(new OnLongClickListener() {
							@Override
							public boolean onLongClick(View v) {
								// 对话框
								Dialog_Model.Builder builder = new Dialog_Model.Builder(
										mContext);
								builder.setCannel(true);
								builder.setTitle(getResources().getString(
										R.string.message_delete_tip));
								builder.setNegativeButton(getResources()
										.getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										});
								builder.setPositiveButton(getResources()
										.getString(R.string.yes),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {

												// Deletes this user from the like-you list; the
												// refresh that follows reloads the selected tab.
												DeleteLikeYou(model.user_id);
												dialog.dismiss();
											}
										});
								builder.create().show();
								return false;
							}
						});
			}
		}

		/**
		 * Like the you-like holder, plus img_likeme for the unviewed marker.
		 */
		public class ItemViewHolder extends RecyclerView.ViewHolder {
			public LinearLayout layout_item;
			public ImageView img_head;
			public ImageView img_bookmark;
			public ImageView img_message;
			public TextView tv_name;
			public TextView tv_info;
			public LinearLayout layout_info;
			public ImageView img_sex;
			public TextView tv_age;
			public ImageView img_likeme;

			public ItemViewHolder(View itemView) {
				super(itemView);
				layout_item = (LinearLayout) itemView
						.findViewById(R.id.layout_item);
				img_head = (ImageView) itemView.findViewById(R.id.img_head);
				img_bookmark = (ImageView) itemView
						.findViewById(R.id.img_bookmark);
				img_message = (ImageView) itemView
						.findViewById(R.id.img_message);
				tv_name = (TextView) itemView.findViewById(R.id.tv_name);
				tv_info = (TextView) itemView.findViewById(R.id.tv_info);
				layout_info = (LinearLayout) itemView
						.findViewById(R.id.layout_info);
				img_sex = (ImageView) itemView.findViewById(R.id.img_sex);
				tv_age = (TextView) itemView.findViewById(R.id.tv_age);
				img_likeme = (ImageView) itemView.findViewById(R.id.img_likeme);
			}
		}
	}

	/**
	 * Backed by userInfoVec_bookmark and total_bookmark. It is the one adapter that shows the
	 * bookmark icon, and its rows have no long-press delete.
	 */
	public class UserInfoBookmarksAdapter extends
			SwipeRecyclerViewAdapter {
		private static final int TYPE_NULL = -1;
		private static final int TYPE_FOOTER = 1;
		// 正常显示的条目项
		protected static final int TYPE_ITEM = 10;

		@Override
		public int GetItemCount() {
			return userInfoVec_bookmark.size();
		}

		@Override
		public int getItemViewType(int position) {
			if (!isFullScreen && position + 1 == getItemCount()) {
				return TYPE_NULL;
			} else if (isFullScreen && position + 1 == getItemCount()) {
				return TYPE_FOOTER;
			} else {
				return TYPE_ITEM;
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder holder = null;
			// 底部footer的布局
			if (viewType == TYPE_FOOTER) {
				View view = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.refresh_footer, null);
				// 这里对高度进行一下约束
				view.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				footerHolder = new FooterViewHolder(view);
				holder = footerHolder;
			} else if (viewType == TYPE_NULL) {
				holder = new NullViewHolder(new TextView(parent.getContext()));
			} else if (viewType == TYPE_ITEM) {
				View view = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.item_youlike, null);
				view.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				holder = new ItemViewHolder(view);
			}
			return holder;
		}

		@Override
		public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof FooterViewHolder) {
				FooterViewHolder h = (FooterViewHolder) holder;
				// The same footer rule, against total_bookmark.
				if (userInfoVec_bookmark.size() >= total_bookmark) {
					h.footerRiv.setVisibility(View.GONE);
				} else {
					if (h.footerRiv.getVisibility() == View.VISIBLE
							&& !isComplete) {
						h.footerRiv.startRotate();
					}
				}
			} else if (holder instanceof ItemViewHolder) {
				final UserInfo model = userInfoVec_bookmark
						.get(position);

				((ItemViewHolder) holder).img_bookmark
						.setVisibility(View.VISIBLE);
				// The icon follows is_bookmarked: 0 off, 1 on. After BookMarkUser or
				// UnBookMarkUser flips the flag and notifies, this bind shows the new icon.
				if (model.is_bookmarked == 0) {
					((ItemViewHolder) holder).img_bookmark
							.setImageResource(R.mipmap.bookmark_off);
				} else if (model.is_bookmarked == 1) {
					((ItemViewHolder) holder).img_bookmark
							.setImageResource(R.mipmap.bookmark_on);
				}
				((ItemViewHolder) holder).img_bookmark
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (model.status == 1) {
									Toast.makeText(
											mContext,
											getResources()
													.getString(
															R.string.disable_account_tip_1),
											Toast.LENGTH_SHORT).show();
								} else {
									if (model.is_bookmarked == 0) {
										BookMarkUser(model.user_id);
									} else if (model.is_bookmarked == 1) {
										UnBookMarkUser(model.user_id);
									}
								}
							}
						});

				if (!model.photo_url.equals("")) {
					Picasso.with(mContext).load(model.photo_url)
							.placeholder(R.mipmap.head_default)
							.transform(new CircleTransform())
							.into(((ItemViewHolder) holder).img_head);
				}
				((ItemViewHolder) holder).img_head
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (model.status == 1) {
									Toast.makeText(
											mContext,
											getResources()
													.getString(
															R.string.disable_account_tip_1),
											Toast.LENGTH_SHORT).show();
								} else {
									Intent intent = new Intent();
									intent.setClass(mContext,
											ActivityUserHomePage.class);
									intent.putExtra("user_id", model.user_id);
									intent.putExtra("nickname", model.nickname);
									startActivity(intent);
								}
							}
						});
				((ItemViewHolder) holder).tv_name
						.setText(model.nickname);

				MemberInfo member_male = null, member_female = null;
				for (int i = 0; i < model.members.size(); i++) {
					MemberInfo tempModel = model.members.get(i);
					if (tempModel.type == 1) {
						member_male = tempModel;
					} else if (tempModel.type == 2) {
						member_female = tempModel;
					}
				}
				if (model.gender == 1) {
					((ItemViewHolder) holder).img_sex
							.setImageResource(R.mipmap.icon_male);
					((ItemViewHolder) holder).layout_info
							.setBackgroundResource(R.drawable.bg_banyuan_male);
					if (member_male != null) {
						((ItemViewHolder) holder).tv_age.setText(MarketUtils
								.GetUserAgeByBirthday(member_male.birth));
					}
				} else if (model.gender == 2) {
					((ItemViewHolder) holder).img_sex
							.setImageResource(R.mipmap.icon_female);
					((ItemViewHolder) holder).layout_info
							.setBackgroundResource(R.drawable.bg_banyuan_female);
					if (member_female != null) {
						((ItemViewHolder) holder).tv_age.setText(MarketUtils
								.GetUserAgeByBirthday(member_female.birth));
					}
				} else if (model.gender == 3) {
					((ItemViewHolder) holder).img_sex
							.setImageResource(R.mipmap.icon_couple);
					((ItemViewHolder) holder).layout_info
							.setBackgroundResource(R.drawable.bg_banyuan_couple);
					if (member_male != null && member_female != null) {
						((ItemViewHolder) holder).tv_age
								.setText(MarketUtils
										.GetUserAgeByBirthday(member_male.birth)
										+ "/"
										+ MarketUtils
												.GetUserAgeByBirthday(member_female.birth));
					}
				}

				String country_iso = "";
				String state_name = "";
				if (model.country != null) {
					country_iso = model.country.iso;
				}
				if (model.state != null) {
					state_name = model.state.name;
				}
				((ItemViewHolder) holder).tv_info
						.setText(MarketUtils.GetUserInfoByCondition_2(mContext,
								country_iso, state_name));

				((ItemViewHolder) holder).img_message
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (model.status == 1) {
									Toast.makeText(
											mContext,
											getResources()
													.getString(
															R.string.disable_account_tip_1),
											Toast.LENGTH_SHORT).show();
								} else {
									Intent intent = new Intent();
									intent.setClass(mContext,
											ActivityMessage.class);
									intent.putExtra("user_id", model.user_id);
									intent.putExtra("nickname", model.nickname);
									intent.putExtra("photo_url", model.photo_url);
									intent.putExtra("is_vip", model.is_vip);
									intent.putExtra("is_other_side_sent",
											model.is_other_side_sent);
									startActivity(intent);
								}
							}
						});
			}
		}

		public class ItemViewHolder extends RecyclerView.ViewHolder {
			public ImageView img_head;
			public ImageView img_bookmark;
			public ImageView img_message;
			public TextView tv_name;
			public TextView tv_info;
			public LinearLayout layout_info;
			public ImageView img_sex;
			public TextView tv_age;

			public ItemViewHolder(View itemView) {
				super(itemView);
				img_head = (ImageView) itemView.findViewById(R.id.img_head);
				img_bookmark = (ImageView) itemView
						.findViewById(R.id.img_bookmark);
				img_message = (ImageView) itemView
						.findViewById(R.id.img_message);
				tv_name = (TextView) itemView.findViewById(R.id.tv_name);
				tv_info = (TextView) itemView.findViewById(R.id.tv_info);
				layout_info = (LinearLayout) itemView
						.findViewById(R.id.layout_info);
				img_sex = (ImageView) itemView.findViewById(R.id.img_sex);
				tv_age = (TextView) itemView.findViewById(R.id.tv_age);
			}
		}
	}

	/**
	 * Lets other screens drive this fragment. Refresh actions reload page 1 of a list with type 4
	 * even when that tab isn't showing. turnpage2 selects the second tab directly, without the
	 * is_vip check that the tab label applies.
	 */
	public class MyBroadcastReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The filter admits only these four actions, so each broadcast takes exactly one
			// branch.
			if (action.equals("com.syvetor.swindr.refreshlikelist")) {
				mIsRefreshing_youlike = true;
				flashtype_youlike = 4;
				page_youlike = 1;
				QueryYouLikeUsers();
			} else if (action.equals("com.syvetor.swindr.refreshbookmarklist")) {
				mIsRefreshing_bookmark = true;
				flashtype_bookmark = 4;
				page_bookmark = 1;
				QueryBookmarkUsers();
			} else if (action.equals("com.syvetor.swindr.turnpage2")) {
				// Setting index before setView_top styles the second tab and starts its first
				// load.
				index = 1;
				setView_top();
			} else if (action.equals("com.syvetor.swindr.like_unread_cnt")) {
				// A missing cnt extra reads as 0 and hides the badge. Counts above 99 show as 99,
				// so 150 displays 99 and 7 displays 7.
				int cnt = intent.getIntExtra("cnt", 0);
				if (cnt > 0) {
					tv_unread_cnt.setVisibility(View.VISIBLE);
					if (cnt > 99) {
						tv_unread_cnt.setText("99");
					} else {
						tv_unread_cnt.setText(String.valueOf(cnt));
					}
				} else {
					tv_unread_cnt.setVisibility(View.GONE);
				}
				// Any count also reloads the like-you list from page 1, replacing its rows.
				mIsRefreshing_likeyou = true;
				flashtype_likeyou = 4;
				page_likeyou = 1;
				QueryLikeYouUsers();
			}
		}
	}
}
