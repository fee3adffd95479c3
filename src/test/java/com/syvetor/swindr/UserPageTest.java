/*
 * Exercises the user home page and the all-comments page against the stub server. Each test seeds
 * users, signs one in, and prepares data through the same ApiService the app uses. It then taps
 * views and checks both what the screen shows and what the server now lists. Helpers wrap the
 * repeated steps: posting numbered comments, reading a user list from a synchronous call,
 * confirming a like or bookmark dialog, and driving the top-right menu.
 */
package com.syvetor.swindr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import com.syvetor.swindr.activity.*;
import com.syvetor.swindr.model.*;
import com.syvetor.swindr.net.ApiClient;
import com.syvetor.swindr.net.ApiService;
import com.syvetor.swindr.net.Result;
import com.syvetor.swindr.utils.MarketUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import retrofit2.Call;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class UserPageTest extends AppTest {

    private static ApiService api() {
        return ApiClient.getApiService();
    }

    private static String token() {
        return prefs().getString("token", "");
    }

    /**
     * Posts n comments named c1 to cn as the signed-in user on the given home page. The test fails
     * if any is refused, and each call runs synchronously.
     */
    private static void comments(int homepage, int n) throws Exception {
        for (int i = 1; i <= n; i++) assertTrue(api().postComment(token(), "c" + i, homepage).execute().body().isSuccessful());
    }

    /**
     * Executes the call at once and returns the user list in its data; a missing body or data
     * throws here instead of giving an empty list.
     */
    private static List<UserInfo> users(Call<Result<UserInfoList>> call) throws Exception {
        return call.execute().body().data.users;
    }

    /** Taps the picture, says yes and waits until it shows the other picture. */
    private static void confirm(Activity a, int id, int picture) {
        ImageView v = a.findViewById(id);
        v.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait ends only when the icon shows the expected picture, so the caller's server
        // query comes after the change.
        waitFor(() -> shadowOf(v.getDrawable()).getCreatedFromResId() == picture);
    }

    /** Opens the top-right menu; taps the item unless 0; returns the block item's text. */
    private static String menu(Activity page, int item) {
        page.findViewById(R.id.img_top_right).performClick();
        // The latest popup window of the application is the menu the tap above just opened.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The block item's text is read before any tap, so it shows the block state as the menu
        // opened: Block or Unblock.
        String block = ((TextView) pop.getContentView().findViewById(R.id.tv_block)).getText().toString();
        pop.getContentView().findViewById(item == 0 ? R.id.tv_cancel : item).performClick();
        assertFalse(pop.isShowing());
        // Only real actions are awaited until their success toast. The toast is then reset so that
        // a later menu call cannot match an old one.
        if (item != 0) waitFor(() -> "Done successfully".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        return block;
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    @Test
    public void openLikeBookmarkMessageCommentBlockAndReport() throws Exception {
        // Bob (gender 1) owns the page being viewed; Ann (gender 2) signs in and first posts four
        // comments on it.
        int bob = server.seedUser("bob@x.com", "pw", 1, "Bob", "1990-01-01", "California");
        server.seedUser("ann@x.com", "pw", 2, "Ann", "1992-01-01", "California");
        signIn("ann@x.com", "pw");
        comments(bob, 4);
        // The viewer's own drinking and smoking wishes are set to 1, so the check below can tell
        // whose values the page shows.
        prefs().edit().putInt("lookfor_drinking", 1).putInt("lookfor_smoking", 1).commit();

        ActivityUserHomePage page = start(ActivityUserHomePage.class, new Intent().putExtra("user_id", bob).putExtra("nickname", "Bob"));
        waitFor(() -> page.findViewById(R.id.layout_info).getVisibility() == View.VISIBLE);
        assertEquals("Bob", text(page.findViewById(R.id.tv_name)));
        assertEquals(1, ((LinearLayout) page.findViewById(R.id.layout_pic_index)).getChildCount());
        // Bob's own drinking/smoking wishes (3), not the viewer's (1)
        assertTrue(text(page.findViewById(R.id.tv_looking_for)).endsWith("don't drink much and don't smoke much."));

        // Like, bookmark, then unbookmark: after each step the server list is read back, so the
        // screen and the server must agree at every step.
        confirm(page, R.id.img_xihuan, R.mipmap.userpage_like_on);
        assertEquals(bob, users(api().queryYouLikeUsers(token(), 1, 20)).get(0).user_id);
        confirm(page, R.id.img_guanzhu, R.mipmap.userpage_guanzhu_on);
        assertEquals(bob, users(api().queryBookMarkList(token(), 1, 20)).get(0).user_id);
        confirm(page, R.id.img_guanzhu, R.mipmap.userpage_guanzhu_off);
        assertTrue(users(api().queryBookMarkList(token(), 1, 20)).isEmpty());

        page.findViewById(R.id.img_sixin).performClick();
        Intent chat = shadowOf(page).getNextStartedActivity();
        assertEquals(ActivityMessage.class.getName(), chat.getComponent().getClassName());
        // Id and nickname are joined into one string so that a single assertion checks both
        // extras.
        assertEquals(bob + "Bob", chat.getIntExtra("user_id", 0) + chat.getStringExtra("nickname"));

        TextView box = page.findViewById(R.id.et_post);
        View post = page.findViewById(R.id.tv_post), more = page.findViewById(R.id.tv_comment_more);
        LinearLayout shown = page.findViewById(R.id.layout_comments_info);
        post.performClick();
        assertEquals("Please write a comment", ShadowToast.getTextOfLatestToast());
        // Builds a string of 201 'a' characters, one over the page's 200-character limit. The page
        // refuses it itself, although the stub server would accept up to 500.
        box.setText(new String(new char[201]).replace('\0', 'a'));
        post.performClick();
        assertEquals("Comments can be at most 200 characters", ShadowToast.getTextOfLatestToast());
        // Neither the empty nor the too-long comment was posted: the page still lists the four
        // comments and keeps the more link hidden.
        assertEquals(4 + "" + View.GONE, shown.getChildCount() + "" + more.getVisibility());
        for (String c : new String[]{"Nice page", "Say hi"}) {
            box.setText(c);
            post.performClick();
            // Each new comment must appear at the top, because the server lists a page's comments
            // newest first.
            waitFor(() -> text(shown.getChildAt(0).findViewById(R.id.tv_comment)).endsWith(c));
        }
        // Six comments now exist, but the profile embeds only the newest five (the server sends
        // five with a profile), so the more link appears.
        assertEquals(5 + "" + View.VISIBLE, shown.getChildCount() + "" + more.getVisibility());
        more.performClick();
        RecyclerView all = follow(page).findViewById(R.id.listview_comment);
        // The all-comments page must reach seven items for the six comments.
        waitFor(() -> all.getAdapter().getItemCount() == 7);

        // The first tap blocks Bob. The next menu shows Unblock and is cancelled, the third call
        // unblocks him, and the last reports him.
        assertEquals("Block", menu(page, R.id.tv_block));
        assertEquals(bob, users(api().queryBlockUserList(token(), 1, 20)).get(0).user_id);
        assertEquals("Unblock", menu(page, 0));
        menu(page, R.id.tv_block);
        assertTrue(users(api().queryBlockUserList(token(), 1, 20)).isEmpty());
        menu(page, R.id.tv_report);
    }

    @Test
    public void theMenuActsOnTheFrontPageOnly() throws Exception {
        // Eve's page is opened and sent to the background, then Fay's page is opened in front, and
        // the viewer Gus blocks from the front page.
        int eve = server.seedUser("eve@x.com", "pw", 2, "Eve", "1990-01-01", "California");
        int fay = server.seedUser("fay@x.com", "pw", 2, "Fay", "1990-01-01", "California");
        server.seedUser("gus@x.com", "pw", 1, "Gus", "1990-01-01", "California");
        signIn("gus@x.com", "pw");
        ActivityController<ActivityUserHomePage> behind = Robolectric.buildActivity(ActivityUserHomePage.class, new Intent().putExtra("user_id", eve)).setup();
        waitFor(() -> behind.get().findViewById(R.id.layout_info).getVisibility() == View.VISIBLE);
        behind.pause().stop();
        ActivityController<ActivityUserHomePage> front = Robolectric.buildActivity(ActivityUserHomePage.class, new Intent().putExtra("user_id", fay)).setup();
        waitFor(() -> front.get().findViewById(R.id.layout_info).getVisibility() == View.VISIBLE);
        menu(front.get(), R.id.tv_block);
        // A one-second wall-clock wait gives any extra block request, such as one from the page
        // behind, time to reach the server before the list is read.
        long settled = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > settled);
        List<UserInfo> blocked = users(api().queryBlockUserList(token(), 1, 20));
        // Exactly one block, on Fay, shows that the page behind sent none.
        assertEquals("1 " + fay, blocked.size() + " " + blocked.get(0).user_id);

        front.pause().stop().destroy();
        behind.start().resume();
        // Back in front, Eve's page still offers Block, so the block made on Fay's page did not
        // change its menu.
        assertEquals("Block", menu(behind.get(), R.id.tv_report));
    }

    @Test
    public void aProfileWithoutItsMemberShowsTheRest() throws Exception {
        server.seedUser("ivy@x.com", "pw", 2, "Ivy", "1990-01-01", "California");
        signIn("ivy@x.com", "pw");
        // Jon is created through the API alone and never passes the profile wizard; only a bio is
        // added next, and his page must still open and show it.
        UserInfo jon = api().createUser(1, "Jon", prefs().getString("country_id", ""), "0", "0", "jon@x.com",
                MarketUtils.encrypt("pw"), "", "").execute().body().data;
        assertTrue(api().updateUserBio(jon.access.token, "Hello", "Hi").execute().body().isSuccessful());
        ActivityUserHomePage page = start(ActivityUserHomePage.class, new Intent().putExtra("user_id", jon.user_id));
        waitFor(() -> page.findViewById(R.id.layout_info).getVisibility() == View.VISIBLE);
        assertEquals("Hello", text(page.findViewById(R.id.tv_bio)));
    }

    @Test
    public void commentsPageToTheTotalAndPostFirst() throws Exception {
        int cat = server.seedUser("cat@x.com", "pw", 2, "Cat", "1991-01-01", "California");
        server.seedUser("dan@x.com", "pw", 1, "Dan", "1990-05-05", "California");
        signIn("dan@x.com", "pw");
        comments(cat, 25);

        ActivityComment all = start(ActivityComment.class, new Intent().putExtra("user_id", cat));
        RecyclerView rows = all.findViewById(R.id.listview_comment);
        // The first load shows the server's default 20 of Cat's 25 comments, and the adapter
        // reports 21. Scrolling to the end loads the other five, which gives 26.
        waitFor(() -> rows.getAdapter().getItemCount() == 21);
        rows.scrollBy(0, 100000);
        waitFor(() -> rows.getAdapter().getItemCount() == 26);
        rows.scrollBy(0, 100000);
        idleFor(500);
        // A further scroll must load nothing more: all 25 are already loaded, so the count stays
        // 26 after idling.
        assertEquals(26, rows.getAdapter().getItemCount());

        all.findViewById(R.id.tv_post).performClick();
        assertEquals("Please write a comment", ShadowToast.getTextOfLatestToast());
        ((TextView) all.findViewById(R.id.et_post)).setText("Newest");
        all.findViewById(R.id.tv_post).performClick();
        // Posting reloads from page one: 20 of the now 26 comments give the same count of 21 as
        // the first load, and the newest must be first.
        waitFor(() -> rows.getAdapter().getItemCount() == 21);
        rows.scrollToPosition(0);
        idleFor(10);
        assertTrue(text(rows.getChildAt(0).findViewById(R.id.tv_comment)).endsWith("Newest"));
    }
}
