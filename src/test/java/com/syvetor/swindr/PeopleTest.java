/*
 * Robolectric tests of the people tab, Fragment_Main_1 in ActivityMain, covering the swipe cards,
 * the paged list, the moments feed, the search filter and posting a moment. seed runs once per
 * class and creates 24 California users and five Texas viewers. Each test signs in as a viewer and
 * reaches the fragment's views through v, which reads the main field. Other helpers drag the top
 * card with synthetic touches, read liked ids from the API, and find which user a card opens from
 * the next started intent. They also look for sent broadcasts by action suffix and read the stored
 * search filter from the local database.
 */
package com.syvetor.swindr;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.syvetor.swindr.activity.ActivityMain;
import com.syvetor.swindr.activity.ActivityMessage;
import com.syvetor.swindr.activity.ActivityPayVIP;
import com.syvetor.swindr.activity.ActivityPostMoment;
import com.syvetor.swindr.activity.ActivitySearchFilter;
import com.syvetor.swindr.activity.ActivityUserHomePage;
import com.syvetor.swindr.common.Fragment_Main_1;
import com.syvetor.swindr.dbutils.DbSearchFilter;
import com.syvetor.swindr.model.SearchFilterInfo;
import com.syvetor.swindr.model.UserInfo;
import com.syvetor.swindr.net.ApiClient;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PeopleTest extends AppTest {

    /**
     * Set by open or by a test directly; v and filter read it, so it must be set before either is
     * called.
     */
    private ActivityMain main;

    /** 24 others of gender i%3+1 aged 20+i (women of 25–30: 7 and 10) in California; viewers in Texas. */
    private static final List<Integer> women25to30 = new ArrayList<>();

    @BeforeClass
    public static void seed() {
        for (int i = 0; i < 24; i++) {
            // Birthdays go 9 extra days back, so each user is exactly 20+i years old. Only i=7
            // (age 27) and i=10 (age 30) have gender 7%3+1 = 10%3+1 = 2 and an age within 25 to
            // 30; i=4 is 24 and i=13 is 33.
            int id = server.seedUser("u" + i + "@x.com", "pw123456", i % 3 + 1, "User" + i,
                    LocalDate.now().minusYears(20 + i).minusDays(9).toString(), "California");
            if (i == 7 || i == 10) women25to30.add(id);
        }
        for (int i = 1; i <= 5; i++) {
            // v5 is gender 1 and v1 to v4 are gender 3, all born in 1970.
            server.seedUser("v" + i + "@x.com", "pw123456", i == 5 ? 1 : 3, "Viewer" + i, "1970-01-01", "Texas");
        }
    }

    private void open(int viewer) throws Exception {
        signIn("v" + viewer + "@x.com", "pw123456");
        main = start(ActivityMain.class, null);
    }

    private <T extends View> T v(int id) {
        // Looks the fragment up on each call, so callers get its current view even after the view
        // is recreated.
        return tab(main, Fragment_Main_1.class).getView().findViewById(id);
    }

    private RecyclerView cards() {
        RecyclerView rv = v(R.id.recycler_view);
        // Waits for an adapter, then idles so the first page is bound before anything is counted.
        waitFor(() -> rv.getAdapter() != null);
        idleFor(100);
        return rv;
    }

    private static int count(RecyclerView rv) {
        return rv.getAdapter().getItemCount();
    }

    /** Drags the top card by dx and lets go; returns its like and pass stamps as seen mid-drag. */
    private static boolean[] drag(RecyclerView rv, float dx) {
        // The last child is taken as the top card, since later children draw over earlier ones.
        View top = rv.getChildAt(rv.getChildCount() - 1);
        long t = SystemClock.uptimeMillis();
        float x = rv.getWidth() / 2f, y = top.getTop() + 50;
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 200 ms apart spread dx evenly; for example, dx 250 moves 25 px per step and
        // ends at x+250.
        for (int i = 1; i <= 10; i++) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 200, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
        }
        // Draws once into an offscreen bitmap so that any draw-time updates to the stamps happen
        // before their visibility is read.
        rv.draw(new Canvas(Bitmap.createBitmap(rv.getWidth(), rv.getHeight(), Bitmap.Config.ARGB_8888)));
        boolean[] stamps = {top.findViewById(R.id.img_like).getVisibility() == View.VISIBLE,
                top.findViewById(R.id.img_like_no).getVisibility() == View.VISIBLE};
        // Releases 2100 ms after the down at x+dx; idling 1000 ms lets the card settle or leave
        // before the caller counts.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 2100, MotionEvent.ACTION_UP, x + dx, y, 0));
        idleFor(1000);
        return stamps;
    }

    private static List<Integer> liked() {
        List<Integer> ids = new ArrayList<>();
        try {
            // Reads the first 50 liked users, enough for every test here. IOException is rethrown
            // unchecked, so the helper can be called from lambdas that cannot throw checked
            // exceptions.
            for (UserInfo u : ApiClient.getApiService().queryYouLikeUsers(prefs().getString("token", ""), 1, 50).execute().body().data.users) {
                ids.add(u.user_id);
            }
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        return ids;
    }

    private static int userAt(RecyclerView rv, int position) {
        // findViewByPosition returns null for a position that is not laid out, which would throw
        // here; the user id comes from the ActivityUserHomePage intent that the click started.
        rv.getLayoutManager().findViewByPosition(position).findViewById(R.id.img_pic).performClick();
        return started(ActivityUserHomePage.class).getIntExtra("user_id", 0);
    }

    private static Intent started(Class<?> cls) {
        // getNextStartedActivity removes the intent it returns, so successive calls check
        // successive starts in order.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    private static boolean sent(String action) {
        // Scans every broadcast sent so far, so an earlier matching broadcast also counts.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (i.getAction().equals("com.syvetor.swindr." + action)) return true;
        }
        return false;
    }

    @Test
    public void cardsLikeByRightDragOrButtonAndPassByLeftDrag() throws Exception {
        open(1);
        RecyclerView rv = cards();
        assertEquals(20, count(rv));
        // The top card is the last adapter position.
        int first = userAt(rv, count(rv) - 1);
        // A 60 px drag shows neither stamp and keeps all 20 cards; a 250 px drag to the right
        // shows the like stamp and removes the card.
        assertArrayEquals(new boolean[]{false, false}, drag(rv, 60));
        assertEquals(20, count(rv));
        assertArrayEquals(new boolean[]{true, false}, drag(rv, 250));
        waitFor(() -> count(rv) == 19 && sent("refreshlikelist"));
        idleFor(100);
        // No remaining card may keep a visible like stamp left over from the card swiped away.
        for (int i = 0; i < rv.getChildCount(); i++) {
            assertNotEquals(View.VISIBLE, rv.getChildAt(i).findViewById(R.id.img_like).getVisibility());
        }
        int second = userAt(rv, count(rv) - 1);
        // A 250 px drag to the left shows the pass stamp and drops the card without liking its
        // user.
        assertArrayEquals(new boolean[]{false, true}, drag(rv, -250));
        waitFor(() -> count(rv) == 18);
        idleFor(100);
        int third = userAt(rv, count(rv) - 1);
        // The like button likes the new top card, so in the end only the first and third users are
        // liked.
        v(R.id.img_like).performClick();
        waitFor(() -> count(rv) == 17);
        waitFor(() -> liked().size() == 2);
        List<Integer> liked = liked();
        assertTrue(liked.contains(first) && liked.contains(third) && !liked.contains(second));
    }

    @Test
    public void listPagesToTheTotalRefreshesLikesWithConfirmationAndOpensUsers() throws Exception {
        signIn("v2@x.com", "pw123456");
        // main_index is committed before the activity starts, so that the start can read it.
        prefs().edit().putInt("main_index", 2).commit();
        main = start(ActivityMain.class, null);
        RecyclerView list = v(R.id.listview);
        waitFor(() -> list.getAdapter() != null);
        idleFor(100);
        // The first load gives 11 items, the same count the pull refresh must return to at the
        // end.
        assertEquals(10 + 1, count(list));
        View row = list.getLayoutManager().findViewByPosition(0);
        row.findViewById(R.id.layout_item_left).performClick();
        int user = started(ActivityUserHomePage.class).getIntExtra("user_id", 0);
        row.findViewById(R.id.img_message_left).performClick();
        assertEquals(user, started(ActivityMessage.class).getIntExtra("user_id", 0));
        row.findViewById(R.id.img_like_left).performClick();
        // Cancelling the confirmation likes nobody; confirming then likes that row's user and
        // sends refreshlikelist.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(500);
        assertTrue(liked().isEmpty());
        row.findViewById(R.id.img_like_left).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> liked().contains(user) && sent("refreshlikelist"));

        // A large scroll reaches the end and loads more, up to 15 items. The second scroll must
        // add nothing, and a gone footer_riv shows that loading has stopped.
        list.scrollBy(0, 100000);
        waitFor(() -> count(list) == 15);
        idleFor(100);
        list.scrollBy(0, 100000);
        idleFor(500);
        assertEquals(15, count(list));
        assertEquals(View.GONE, list.findViewById(R.id.footer_riv).getVisibility());
        // Switching away and back neither appends the last page again nor pages the cards.
        v(R.id.tv_top_right).performClick();
        v(R.id.tv_top_left).performClick();
        // img_top_left switches to the cards, which must still hold 20, and back again to the
        // list, which must still hold 15.
        v(R.id.img_top_left).performClick();
        assertEquals(20, count(cards()));
        v(R.id.img_top_left).performClick();
        idleFor(500);
        assertEquals(15, count(list));
        // The list must be at its top for a downward pull to start a refresh.
        list.scrollToPosition(0);
        idleFor(100);

        SwipeRefreshLayout pull = v(R.id.swipe_refresh_widget);
        long t = SystemClock.uptimeMillis();
        // Pulls from y 10 down to 410 in ten 40 px steps, 20 ms apart.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int i = 1; i <= 10; i++) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, 10 + i * 40, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, 410, 0));
        assertTrue(pull.isRefreshing());
        // Robolectric draws no frames: end the spinner's animation as the screen would.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        // The second child of the SwipeRefreshLayout is the one whose animation end is invoked.
        end.invoke(pull.getChildAt(1));
        // Switching to the cards and back before the answer keeps it a refresh.
        v(R.id.img_top_left).performClick();
        v(R.id.img_top_left).performClick();
        // The refresh must replace the 15 items with a fresh first page of 11 instead of appending
        // to them.
        waitFor(() -> count(list) == 11);
    }

    private ActivitySearchFilter filter() {
        // Returns the activity started by img_top_right, cast to ActivitySearchFilter.
        v(R.id.img_top_right).performClick();
        return (ActivitySearchFilter) follow(main);
    }

    private static View pop() {
        // Reads the latest popup shown anywhere in the app, so each call sees the newest one.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void filterDoneSavesAndReloadsWithOnlyMatchingPeopleToTheLastCard() throws Exception {
        open(3);
        RecyclerView rv = cards();
        assertEquals(20, count(rv));
        ActivitySearchFilter filter = filter();
        filter.findViewById(R.id.layout_show_me).performClick();
        // Show me is set to women only and the age range to 25 to 30; tv_ok confirms each popup.
        showMe(false, true, false);
        filter.findViewById(R.id.layout_age_range).performClick();
        ((NumberPicker) pop().findViewById(R.id.np_min)).setValue(25);
        ((NumberPicker) pop().findViewById(R.id.np_max)).setValue(30);
        pop().findViewById(R.id.tv_ok).performClick();
        idleFor(10);
        assertEquals("Women", ((TextView) filter.findViewById(R.id.tv_show_me)).getText().toString());
        filter.findViewById(R.id.tv_done).performClick();
        assertTrue(filter.isFinishing());
        // Done finishes the filter and stores it. The leading 010 is the three show-me boxes in
        // men, women, couples order.
        assertEquals("010 25 30 0 0", stored());
        // The reload must yield exactly users 7 and 10, the two gender-2 users aged 27 and 30.
        waitFor(() -> count(rv) == 2);
        idleFor(100);
        assertTrue(women25to30.contains(userAt(rv, 0)) && women25to30.contains(userAt(rv, 1)));
        // Passing both cards must leave layout_card_noinfo visible.
        for (int i = 0; i < 2; i++) {
            v(R.id.img_like_no).performClick();
            idleFor(100);
        }
        assertEquals(View.VISIBLE, v(R.id.layout_card_noinfo).getVisibility());
    }

    @Test
    public void postedMomentHeadsTheReloadedFeed() throws Exception {
        open(4);
        // Posts 21 moments through the API before the feed first loads; that load must show 20 + 1
        // items.
        for (int i = 0; i < 21; i++) {
            ApiClient.getApiService().postMoment(prefs().getString("token", ""), "Moment " + i).execute();
        }
        v(R.id.tv_top_right).performClick();
        RecyclerView feed = v(R.id.listview_moment);
        waitFor(() -> feed.getAdapter() != null);
        idleFor(100);
        assertEquals(20 + 1, count(feed));
        loadMoreAfterAFailure(feed, 22);
        // A refresh stays one when the tabs are switched before its answer.
        v(R.id.img_refresh_moment).performClick();
        v(R.id.tv_top_left).performClick();
        v(R.id.tv_top_right).performClick();
        // A count of 21 again shows that the refresh replaced the paged items instead of keeping
        // them.
        waitFor(() -> count(feed) == 21);

        v(R.id.img_top_right).performClick();
        ActivityPostMoment post = (ActivityPostMoment) follow(main);
        EditText text = post.findViewById(R.id.et_content);
        View done = post.findViewById(R.id.tv_done);
        done.performClick();
        assertEquals(post.getString(R.string.moment_empty_tip), ShadowToast.getTextOfLatestToast());
        // Builds 201 'a' characters by replacing the NUL chars of a fresh array; this length must
        // be refused with moment_length_tip.
        text.setText(new String(new char[201]).replace('\0', 'a'));
        done.performClick();
        assertEquals(post.getString(R.string.moment_length_tip), ShadowToast.getTextOfLatestToast());
        text.setText("Hello from the feed");
        done.performClick();
        waitFor(() -> post.isFinishing());
        // The posted moment must head the reloaded feed while the count stays 21.
        waitFor(() -> count(feed) == 21 && "Hello from the feed".equals(
                ((TextView) feed.getLayoutManager().findViewByPosition(0).findViewById(R.id.tv_comment)).getText().toString()));
    }

    private static String stored() {
        // Reads the signed-in user's filter row and closes the database. The fields are joined
        // with spaces, except country_id and state_id, which are appended with nothing between
        // them.
        DbSearchFilter db = new DbSearchFilter(RuntimeEnvironment.getApplication());
        SearchFilterInfo f = db.selectInfoByUserId(prefs().getInt("user_id", 0));
        db.closeDb();
        return f.filter_showme + " " + f.filter_min_age + " " + f.filter_max_age + " " + f.filter_activity + " " + f.country_id + f.state_id;
    }

    @Test
    public void firstSearchSendsTheLookingForAndStoresIt() throws Exception {
        open(5);
        // v5 gets 8 cards on the first search, and the stored row holds showme 010 with ages 18 to
        // 99.
        assertEquals(8, count(cards()));
        assertEquals("010 18 99 0 0", stored());
    }

    @Test
    public void aNewViewShowsTheHeldCards() throws Exception {
        open(5);
        assertEquals(8, count(cards()));
        // Recreating only the fragment's view must still show the same 8 cards.
        recreateView(tab(main, Fragment_Main_1.class));
        assertEquals(8, count(cards()));
    }

    private static void showMe(boolean men, boolean women, boolean couples) {
        // Sets the three boxes of the latest popup in men, women, couples order, then confirms.
        ViewGroup checks = pop().findViewById(R.id.layout_items);
        for (int i = 0; i < 3; i++) ((CheckBox) checks.getChildAt(i)).setChecked(new boolean[]{men, women, couples}[i]);
        pop().findViewById(R.id.tv_ok).performClick();
        idleFor(10);
    }

    private static void area(int position, String next) {
        ListView areas = pop().findViewById(R.id.lv_area);
        // Clicks an area by position, then waits until the popup title shows the next level, which
        // shows that the list has moved down.
        areas.performItemClick(null, position, position);
        waitFor(() -> next.equals(((TextView) pop().findViewById(R.id.tv_title)).getText().toString()));
    }

    @Test
    public void activityRowIsForVipOnlyLocationNarrowsAndNoneToShowIsRefused() throws Exception {
        open(4);
        RecyclerView rv = cards();
        ActivitySearchFilter filter = filter();
        filter.findViewById(R.id.layout_activity).performClick();
        // Without the store package, the activity row shows zhifu_tip. Once com.android.vending is
        // installed, the row starts ActivityPayVIP with index 1.
        assertEquals(filter.getString(R.string.zhifu_tip), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        shadowOf(filter.getPackageManager()).installPackage(play);
        filter.findViewById(R.id.layout_activity).performClick();
        assertEquals(1, started(ActivityPayVIP.class).getIntExtra("index", 0));

        // After the user is made VIP and signs in again, a fresh filter lets the row open; item 2
        // reads Active today.
        server.setVip(prefs().getInt("user_id", 0), true);
        signIn("v4@x.com", "pw123456");
        filter = start(ActivitySearchFilter.class, null);
        filter.findViewById(R.id.layout_activity).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("Active today", ((TextView) filter.findViewById(R.id.tv_activity)).getText().toString());
        filter.findViewById(R.id.layout_location).performClick();
        // The top level holds four areas; positions 1 and then 2 lead to United States and then
        // Texas.
        waitFor(() -> ((ListView) pop().findViewById(R.id.lv_area)).getCount() == 4);
        area(1, "United States");
        area(2, "Texas, United States");
        pop().findViewById(R.id.tv_done).performClick();
        idleFor(10);
        assertEquals("Texas, United States", ((TextView) filter.findViewById(R.id.tv_location)).getText().toString());
        filter.findViewById(R.id.layout_show_me).performClick();
        // With every box unchecked, Done is refused: the activity stays open and the stored row
        // keeps its earlier values.
        showMe(false, false, false);
        filter.findViewById(R.id.tv_done).performClick();
        assertFalse(filter.isFinishing());
        assertEquals("111 18 99 0 0", stored());
        filter.findViewById(R.id.layout_show_me).performClick();
        showMe(true, false, false);
        filter.findViewById(R.id.tv_done).performClick();
        // With men only, Done stores showme 100, activity 2 from item 2 and the chosen location.
        // v5 is the only gender-1 user in Texas, so one card remains.
        assertEquals("100 18 99 2 13", stored());
        waitFor(() -> count(rv) == 1);
    }
}
