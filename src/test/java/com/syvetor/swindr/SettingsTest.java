/*
 * Drives the settings screens end to end against the test server. Each test seeds and signs in a
 * user, opens a screen by clicking its row on ActivitySetting, fills fields and presses done, then
 * checks the screen, the stored preferences and what the server now accepts. All helpers use the
 * server, prefs and screen-starting calls inherited from AppTest. done clears the toast record
 * before each press so that any toast read afterwards came from that press. login calls the API
 * directly, without a screen, to probe which credentials work.
 */
package com.syvetor.swindr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvetor.swindr.activity.ActivityChangeEmail;
import com.syvetor.swindr.activity.ActivityChangePassword;
import com.syvetor.swindr.activity.ActivityDefaultWeb;
import com.syvetor.swindr.activity.ActivityDisableAccount;
import com.syvetor.swindr.activity.ActivityFeedback;
import com.syvetor.swindr.activity.ActivityLogOrReg;
import com.syvetor.swindr.activity.ActivityNotifications;
import com.syvetor.swindr.activity.ActivitySetting;
import com.syvetor.swindr.model.UserInfo;
import com.syvetor.swindr.net.ApiClient;
import com.syvetor.swindr.net.ApiService;
import com.syvetor.swindr.net.Result;
import com.syvetor.swindr.utils.MarketUtils;

import java.util.List;

import okhttp3.FormBody;
import retrofit2.Call;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {

    /**
     * Seeds the account with password "pw" and signs it in, so later calls in the test carry its
     * token. Returns the server id, which the feedback test uses to find its record.
     */
    private static int user(String email) throws Exception {
        int id = server.seedUser(email, "pw", 1, "U", "1990-01-01", "Texas");
        signIn(email, "pw");
        return id;
    }

    /**
     * Starts a new settings screen, clicks the given row and returns the screen that click opened.
     * Each call therefore works from its own settings screen, not one left over from an earlier
     * step.
     */
    private static Activity open(int row) {
        Activity setting = start(ActivitySetting.class, null);
        setting.findViewById(row).performClick();
        return follow(setting);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Resetting first matters: without it, a toast from an earlier press would end the wait at
     * once. The wait ends on either outcome, the screen finishing on success or a toast on
     * refusal, so callers must check which one happened.
     */
    private static void done(Activity a) {
        ShadowToast.reset();
        a.findViewById(R.id.tv_done).performClick();
        waitFor(() -> a.isFinishing() || ShadowToast.getLatestToast() != null);
    }

    /**
     * Builds the password the same way on every call: encrypt it, append "n", encrypt the result
     * again. It is then sent with "n" and 0. Returns the parsed body so a test can read error or
     * isSuccessful without any screen.
     */
    private static Result<UserInfo> login(String email, String password) throws Exception {
        return ApiClient.getApiService().loginUser(email, MarketUtils.encrypt(MarketUtils.encrypt(password) + "n"), "n", 0).execute().body();
    }

    /**
     * Reads which drawable resource the push switch image was created from; this is how the tests
     * tell on from off.
     */
    private static int switchRes(Activity a) {
        return shadowOf(((ImageView) a.findViewById(R.id.img_push)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pushOffStaysOffAfterSigningOutAndIn() throws Exception {
        user("push@x.com");
        Activity notifications = open(R.id.layout_notifications);
        notifications.findViewById(R.id.img_push).performClick();
        // The saved preference must turn to 0 before the image is checked. The default of 1 covers
        // the key being unset.
        waitFor(() -> prefs().getInt("push_notification", 1) == 0);
        assertEquals(R.mipmap.switch_off, switchRes(notifications));

        Activity setting = start(ActivitySetting.class, null);
        // Signing out goes through the confirmation dialog. Its positive button finishes settings,
        // starts the sign-in screen and clears the stored token.
        setting.findViewById(R.id.tv_exit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> setting.isFinishing());
        assertEquals(ActivityLogOrReg.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", prefs().getString("token", ""));

        // After signing back in, a new notifications screen still shows off, so the choice
        // outlives the cleared session.
        signIn("push@x.com", "pw");
        assertEquals(R.mipmap.switch_off, switchRes(start(ActivityNotifications.class, null)));
    }

    @Test
    public void blockedUsersPageToTheTotalAndUnblock() throws Exception {
        user("blocker@x.com");
        // Blocking is done through the API to set up 22 blocked users quickly, enough that the
        // list has to page.
        for (int i = 0; i < 22; i++) {
            int id = server.seedUser("b" + i + "@x.com", "pw", 2, "Blocked" + i, "1992-01-01", "Texas");
            assertTrue(ApiClient.getApiService().blockUser(prefs().getString("token", ""), id).execute().body().isSuccessful());
        }
        Activity list = open(R.id.layout_blocked_profiles);
        RecyclerView rv = list.findViewById(R.id.listview);
        // The first load shows 21 adapter items and scrolling to the end raises that to 23.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 21);
        rv.scrollBy(0, 100000);
        waitFor(() -> rv.getAdapter().getItemCount() == 23);
        // A second scroll past the end, with 500 ms to settle, must not load anything more.
        rv.scrollBy(0, 100000);
        idleFor(500);
        assertEquals(23, rv.getAdapter().getItemCount());

        rv.scrollToPosition(0);
        idleFor(10);
        View row = rv.getLayoutManager().findViewByPosition(0);
        // Blocked21, the last one blocked, is shown first.
        assertEquals("Blocked21", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        row.findViewById(R.id.tv_unblock).performClick();
        // Unblocking removes one adapter item, and the server total, read as page 1 of 20, drops
        // from 22 to 21.
        waitFor(() -> rv.getAdapter().getItemCount() == 22);
        String token = prefs().getString("token", "");
        assertEquals(21, ApiClient.getApiService().queryBlockUserList(token, 1, 20).execute().body().data.total);
    }

    @Test
    public void newEmailAndPasswordSignInAndTheOldPasswordIsRefused() throws Exception {
        user("old@x.com");
        Activity email = open(R.id.layout_email_address);
        // The email field starts filled with the current address.
        assertEquals("old@x.com", ((EditText) email.findViewById(R.id.et_email)).getText().toString());
        type(email, R.id.et_email, "new@x.com");
        type(email, R.id.et_password, "pw");
        done(email);
        assertTrue(email.isFinishing());

        Activity password = open(R.id.layout_change_password);
        type(password, R.id.et_old_password, "pw");
        type(password, R.id.et_new_password, "newpw");
        type(password, R.id.et_confirm_password, "newpw");
        done(password);
        assertTrue(password.isFinishing());

        // Neither the old email nor the old password works any more. The first failure is checked
        // by its error text, the second only by failing.
        assertEquals("Incorrect email or password", login("new@x.com", "pw").error);
        assertFalse(login("old@x.com", "newpw").isSuccessful());
        signIn("new@x.com", "newpw");
    }

    @Test
    public void emptyFieldsAndServerRefusalsKeepTheScreen() throws Exception {
        // Both users are signed in, ref last, so its token is the one in use. Its password still
        // working at the end shows that no refused attempt changed the account.
        user("taken@x.com");
        user("ref@x.com");
        Activity email = start(ActivityChangeEmail.class, null);
        // The email field starts with the current address, so the first missing field reported is
        // the password.
        done(email);
        assertEquals(email.getString(R.string.reg_password_empty_tip), ShadowToast.getTextOfLatestToast());
        type(email, R.id.et_email, "taken@x.com");
        type(email, R.id.et_password, "pw");
        done(email);
        assertEquals("Email already exists", ShadowToast.getTextOfLatestToast());

        Activity password = start(ActivityChangePassword.class, null);
        type(password, R.id.et_old_password, "pw");
        // Different new and confirm values are caught first. Once they match, the wrong old
        // password is refused with the server's message.
        type(password, R.id.et_new_password, "a");
        type(password, R.id.et_confirm_password, "b");
        done(password);
        assertEquals(password.getString(R.string.password_equal_tip), ShadowToast.getTextOfLatestToast());
        type(password, R.id.et_old_password, "wrong");
        type(password, R.id.et_confirm_password, "a");
        done(password);
        assertEquals("Old password is incorrect", ShadowToast.getTextOfLatestToast());

        Activity feedback = start(ActivityFeedback.class, null);
        done(feedback);
        assertEquals(feedback.getString(R.string.feedback_empty_tip), ShadowToast.getTextOfLatestToast());

        Activity disable = start(ActivityDisableAccount.class, null);
        type(disable, R.id.et_password, "wrong");
        done(disable);
        assertEquals("Incorrect password", ShadowToast.getTextOfLatestToast());
        // None of the refused screens finished.
        assertFalse(email.isFinishing() || password.isFinishing() || feedback.isFinishing() || disable.isFinishing());
        assertTrue(login("ref@x.com", "pw").isSuccessful());
    }

    @Test
    public void passwordsTravelInTheBodyNotTheAddress() {
        ApiService api = ApiClient.getApiService();
        // Each call that carries a password is built but never executed. Its request must have no
        // query string, with the values in a form body.
        for (Call<?> call : List.of(api.changePassword("t", "old", "new"), api.changeEmail("t", "a@x.com", "b@x.com", "pw"),
                api.disableAccount("t", "pw"), api.resetPwd("a@x.com", "1234", "pw"))) {
            assertEquals(null, call.request().url().query());
            assertTrue(call.request().body() instanceof FormBody);
        }
    }

    @Test
    public void feedbackReachesTheServer() throws Exception {
        int id = user("fb@x.com");
        Activity feedback = open(R.id.layout_send_us_feedback);
        type(feedback, R.id.et_content, "Nice app");
        done(feedback);
        assertTrue(feedback.isFinishing());
        // The server records feedback as the user id, a colon and the text.
        assertTrue(server.feedback().contains(id + ": Nice app"));
    }

    @Test
    public void disabledAccountIsSignedOutAndCannotSignIn() throws Exception {
        user("dis@x.com");
        Activity disable = open(R.id.layout_disable_your_account);
        type(disable, R.id.et_password, "pw");
        done(disable);
        // Disabling opens the sign-in screen and clears the token, and the server then refuses the
        // login with its disabled message.
        Intent next = shadowOf(disable).getNextStartedActivity();
        assertEquals(ActivityLogOrReg.class.getName(), next.getComponent().getClassName());
        assertEquals("", prefs().getString("token", ""));
        assertEquals("This account has been disabled", login("dis@x.com", "pw").error);
    }

    @Test
    public void aboutShowsTheVersionAndThePoliciesOpenInTheWebScreen() throws Exception {
        user("ab@x.com");
        Activity about = open(R.id.layout_about);
        assertEquals("Version 1.0.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        Activity setting = start(ActivitySetting.class, null);
        // The terms row opens the web screen and passes the terms title as the "title" extra.
        setting.findViewById(R.id.layout_terms_conditions).performClick();
        Intent web = shadowOf(setting).getNextStartedActivity();
        assertEquals(ActivityDefaultWeb.class.getName(), web.getComponent().getClassName());
        assertEquals(setting.getString(R.string.terms_conditions), web.getStringExtra("title"));
    }
}
