/*
 * Robolectric tests for the likes tab of ActivityMain, run against users seeded on the test
 * server. The helpers open a user page and tap one of its images through a confirmation dialog.
 * They also find a list row by nickname after laying the list out, and read which drawable
 * resource an ImageView was built from. The tests cover the You like and Like you lists, hiding a
 * like, toggling bookmarks and the unread badge for a like that arrives while the tab is open.
 * They also cover paging after a failed load, and a recreated view that must reuse the held list
 * and register its receiver once.
 */
package com.syvetor.swindr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvetor.swindr.activity.ActivityMain;
import com.syvetor.swindr.activity.ActivityUserHomePage;
import com.syvetor.swindr.common.Fragment_Main_2;
import com.syvetor.swindr.net.ApiClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LikesTest extends AppTest {

    @Test
    public void likesTabListsLikesMarksNewOnesHidesAndTogglesBookmarks() throws Exception {
        int a = server.seedUser("a@x.com", "pw", 1, "Adam", "1990-01-01", "California");
        int b = server.seedUser("b@x.com", "pw", 2, "Bea", "1992-01-01", "California");
        server.seedUser("c@x.com", "pw", 1, "Cat", "1991-01-01", "Texas");
        server.setVip(b, true);
        // Adam likes Bea, then Bea likes Adam and taps img_guanzhu on his page, so Adam must
        // appear in both of her lists below.
        signIn("a@x.com", "pw");
        onUserPage(b, "Bea", R.id.img_xihuan, R.mipmap.userpage_like_on);
        signIn("b@x.com", "pw");
        onUserPage(a, "Adam", R.id.img_xihuan, R.mipmap.userpage_like_on);
        onUserPage(a, "Adam", R.id.img_guanzhu, R.mipmap.userpage_guanzhu_on);

        View tab = likesTab();
        View adam = row(tab.findViewById(R.id.listview_youlike), "Adam");
        tab.findViewById(R.id.tv_likeyou).performClick();
        row(tab.findViewById(R.id.listview_likeyou), "Adam");

        // Back on You like, a long press on Adam's row and confirming the dialog must empty the
        // list, which the server total of 0 confirms.
        tab.findViewById(R.id.tv_youlike).performClick();
        adam.performLongClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> tab.findViewById(R.id.layout_noinfo_youlike).getVisibility() == View.VISIBLE);
        String token = prefs().getString("token", "");
        assertEquals(0, ApiClient.getApiService().queryYouLikeUsers(token, 1, 20).execute().body().data.total);

        tab.findViewById(R.id.tv_bookmarks).performClick();
        RecyclerView bookmarks = tab.findViewById(R.id.listview_bookmark);
        // The first pass expects bookmark_off and a server total of 0, so Adam must already be
        // bookmarked here; the second pass expects bookmark_on and a total of 1. The row is looked
        // up again on each pass because a rebind can replace the row view.
        for (int icon : new int[]{R.mipmap.bookmark_off, R.mipmap.bookmark_on}) {
            row(bookmarks, "Adam").findViewById(R.id.img_bookmark).performClick();
            waitFor(() -> icon(row(bookmarks, "Adam").findViewById(R.id.img_bookmark)) == icon);
            assertEquals(icon == R.mipmap.bookmark_on ? 1 : 0, ApiClient.getApiService()
                    .queryBookMarkList(token, 1, 20).execute().body().data.total);
        }

        // A new like arrives over the socket: the badge counts it and Like you shows it marked.
        signIn("c@x.com", "pw");
        onUserPage(b, "Bea", R.id.img_xihuan, R.mipmap.userpage_like_on);
        TextView badge = tab.findViewById(R.id.tv_unread_cnt);
        // Only Cat's like is expected in the count, so the badge must read 1.
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
        tab.findViewById(R.id.tv_likeyou).performClick();
        // A visible img_likeme marks Cat's row as the new like.
        assertEquals(View.VISIBLE, row(tab.findViewById(R.id.listview_likeyou), "Cat")
                .findViewById(R.id.img_likeme).getVisibility());
    }

    @Test
    public void loadMoreReachesTheTotalAfterAFailureAndSwitchingBackDoesNotRepeatIt() throws Exception {
        server.seedUser("p@x.com", "pw", 2, "Pia", "1992-01-01", "Texas");
        signIn("p@x.com", "pw");
        String token = prefs().getString("token", "");
        // Seeds 21 liked users through the API before the tab first opens, so the first load must
        // already see all of them.
        for (int i = 0; i < 21; i++) {
            ApiClient.getApiService().likeUser(token, server.seedUser("u" + i + "@x.com", "pw", 1, "U" + i,
                    "1990-01-01", "Texas")).execute();
        }
        View tab = likesTab();
        RecyclerView list = tab.findViewById(R.id.listview_youlike);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 21);
        // Lays the list out so that its rows exist as children before paging is driven.
        lay(list);
        loadMoreAfterAFailure(list, 22);
        // Switching to Bookmarks and back must not append a page again; the sleep and the
        // always-true wait let any late response land before the count is checked.
        tab.findViewById(R.id.tv_bookmarks).performClick();
        tab.findViewById(R.id.tv_youlike).performClick();
        Thread.sleep(500);
        waitFor(() -> true);
        assertEquals(22, list.getAdapter().getItemCount());
    }

    @Test
    public void aNewViewShowsTheHeldListAndListensOnce() throws Exception {
        int r = server.seedUser("r@x.com", "pw", 1, "Rex", "1990-01-01", "Texas");
        server.seedUser("s@x.com", "pw", 2, "Sue", "1992-01-01", "Texas");
        signIn("s@x.com", "pw");
        ApiClient.getApiService().likeUser(prefs().getString("token", ""), r).execute();
        View tab = likesTab();
        row(tab.findViewById(R.id.listview_youlike), "Rex");
        // Only the fragment's view is recreated. The new view must show Rex, and exactly one
        // MyBroadcastReciver may be registered, so recreating must not register a second one.
        Fragment likes = tab((ActivityMain) tab.getContext(), Fragment_Main_2.class);
        recreateView(likes);
        row(likes.getView().findViewById(R.id.listview_youlike), "Rex");
        assertEquals(1, receivers(Fragment_Main_2.MyBroadcastReciver.class));
    }

    /** Opens the user's page and taps the image view, confirming its dialog, until it shows the icon. */
    static void onUserPage(int userId, String nickname, int viewId, int icon) {
        // The user_id and nickname extras choose the page; a visible layout_info is taken as the
        // sign that the profile has loaded before the tap.
        ActivityUserHomePage page = start(ActivityUserHomePage.class,
                new Intent().putExtra("user_id", userId).putExtra("nickname", nickname));
        waitFor(() -> page.findViewById(R.id.layout_info).getVisibility() == View.VISIBLE);
        page.findViewById(viewId).performClick();
        // The tap must open an AlertDialog; the wait then covers the server round trip until the
        // image swaps to the expected icon.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> icon(page.findViewById(viewId)) == icon);
    }

    static int icon(View image) {
        // Compares by the resource id the drawable was created from, so it only matches drawables
        // set from a resource.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    /** The likes tab of ActivityMain for the signed-in user, shown by its bottom bar. */
    static View likesTab() {
        // A signed-in user is needed before ActivityMain starts; layout_bottom_item2 selects the
        // likes fragment.
        ActivityMain main = start(ActivityMain.class, null);
        main.findViewById(R.id.layout_bottom_item2).performClick();
        return tab(main, Fragment_Main_2.class).getView();
    }

    static void lay(View list) {
        // Exact 480 by 800 specs give the list a fixed size, so its children reflect the current
        // adapter contents before they are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /** The list's row showing the nickname, once it is there. */
    static View row(RecyclerView list, String nickname) {
        // A one-element array lets the lambda hand back the match, since a lambda cannot assign a
        // captured local variable.
        View[] found = new View[1];
        waitFor(() -> {
            lay(list);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.tv_name);
                // If several rows match, the last child wins; children without tv_name are
                // skipped.
                if (name != null && name.getText().toString().equals(nickname)) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }
}
