/*
 * Tests sign-in, session routing and token renewal through the splash, sign-in, main and post
 * screens. SignUpTest also uses the static helpers defined here. click presses a view and reports
 * the resulting toast, next reads the class of the started screen, splashRoute reports where the
 * splash screen sends the user, and signInThroughScreen combines them. Alongside the screens, the
 * tests check the stored token, secret and user id. The renewal tests expire tokens on the test
 * server so the app has to renew them.
 */
package com.syvetor.swindr;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.syvetor.swindr.activity.ActivityLogOrReg;
import com.syvetor.swindr.activity.ActivityMain;
import com.syvetor.swindr.activity.ActivityMoreInfo;
import com.syvetor.swindr.activity.ActivityPostMoment;
import com.syvetor.swindr.activity.ActivitySplash;
import com.syvetor.swindr.net.ApiClient;
import com.syvetor.swindr.utils.MarketUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTest {

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Clicks the view and waits for a toast or a started screen; returns the toast or "". */
    static String click(Activity a, int id) {
        // Resetting first means only a toast from this click counts. An empty result means a
        // screen was started with no toast, which callers treat as success.
        ShadowToast.reset();
        a.findViewById(id).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null || shadowOf(a).peekNextStartedActivity() != null);
        return ShadowToast.getLatestToast() == null ? "" : ShadowToast.getTextOfLatestToast();
    }

    static String next(Activity a) {
        // getNextStartedActivity removes the intent it returns, so a second call sees the one
        // after it.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    static String splashRoute() {
        ActivitySplash splash = start(ActivitySplash.class, null);
        // Each poll idles 100 ms first, so the splash screen's delayed work can run, until it has
        // started a screen. Peeking leaves that intent in place for next to take.
        waitFor(() -> {
            idleFor(100);
            return shadowOf(splash).peekNextStartedActivity() != null;
        });
        return next(splash);
    }

    /** Signs in through the screen; returns the screen started. */
    static String signInThroughScreen(String email, String password) {
        Activity a = start(ActivityLogOrReg.class, null);
        type(a, R.id.et_email, email);
        type(a, R.id.et_password, password);
        assertEquals("", click(a, R.id.tv_login));
        return next(a);
    }

    @Test
    public void splashRoutesByTheSavedSession() throws Exception {
        server.seedUser("route@x.com", "pw", 2, "Ann", "1990-02-02", "Texas");
        signIn("route@x.com", "pw");
        assertEquals(ActivityMain.class.getName(), splashRoute());

        // A token the server refuses sends the splash to sign-in and also clears the secret and
        // user id.
        prefs().edit().putString("token", "refused").commit();
        assertEquals(ActivityLogOrReg.class.getName(), splashRoute());
        assertEquals("", prefs().getString("secret", ""));
        assertEquals(0, prefs().getInt("user_id", 0));
    }

    @Test
    public void signInRefusesEmptyFieldsAndAWrongPassword() throws Exception {
        int id = server.seedUser("sign@x.com", "right", 1, "Bob", "1985-03-03", "Texas");
        Activity a = start(ActivityLogOrReg.class, null);
        // An empty email is reported before an empty password, and a wrong password leaves no
        // token stored.
        assertEquals(a.getString(R.string.reg_email_empty_tip), click(a, R.id.tv_login));
        type(a, R.id.et_email, "sign@x.com");
        assertEquals(a.getString(R.string.reg_password_empty_tip), click(a, R.id.tv_login));
        type(a, R.id.et_password, "wrong");
        assertEquals("Incorrect email or password", click(a, R.id.tv_login));
        assertEquals("", prefs().getString("token", ""));

        type(a, R.id.et_password, "right");
        assertEquals("", click(a, R.id.tv_login));
        assertEquals(ActivityMain.class.getName(), next(a));
        // A successful sign-in stores the user id and a secret and fills the application's comment
        // info.
        assertEquals(id, prefs().getInt("user_id", 0));
        assertNotEquals("", prefs().getString("secret", ""));
        assertTrue(SwindrApplication.getInstance().get_commentInfo() != null);
    }

    @Test
    public void resetPasswordWithTheMailedCode() throws Exception {
        server.seedUser("reset@x.com", "old", 1, "Cid", "1980-04-04", "Texas");
        Activity a = start(ActivityLogOrReg.class, null);
        a.findViewById(R.id.tv_forget).performClick();
        type(a, R.id.et_email, "reset@x.com");
        assertEquals(a.getString(R.string.code_sent_tip), click(a, R.id.tv_send_code));
        // A code with a leading "x" added is refused. The exact mailed code is accepted, and the
        // screen then shows the login layout again.
        type(a, R.id.et_code, "x" + server.resetCode("reset@x.com"));
        type(a, R.id.et_new_password, "new");
        assertEquals("Invalid or expired code", click(a, R.id.tv_reset));
        type(a, R.id.et_code, server.resetCode("reset@x.com"));
        assertEquals(a.getString(R.string.reset_password_done_tip), click(a, R.id.tv_reset));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_login).getVisibility());

        // After the reset the old password is refused and the new one signs in.
        type(a, R.id.et_password, "old");
        assertEquals("Incorrect email or password", click(a, R.id.tv_login));
        assertEquals(ActivityMain.class.getName(), signInThroughScreen("reset@x.com", "new"));
    }

    @Test
    public void disabledAccountIsAnnouncedAndRefused() throws Exception {
        server.seedUser("off@x.com", "pw", 1, "Dan", "1980-05-05", "Texas");
        signIn("off@x.com", "pw");
        // The account is disabled directly through the API while its token stays stored, so the
        // main screen's loads meet a disabled account.
        ApiClient.getApiService().disableAccount(prefs().getString("token", ""), MarketUtils.encrypt("pw")).execute();
        ActivityMain main = start(ActivityMain.class, null);
        // The tabs load too; then every answer is given time to arrive.
        waitFor(() -> { idleFor(100); return main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getClass().getSimpleName().startsWith("Fragment_Main_")).count() == 4; });
        // A fixed 3 s of idling gives every answer time to arrive. Exactly one sign-in intent must
        // have been started, with userblock set to 1, however many answers came back.
        long settled = System.currentTimeMillis() + 3000;
        waitFor(() -> { idleFor(100); return System.currentTimeMillis() > settled; });
        Intent signIn = shadowOf(main).getNextStartedActivity();
        assertEquals(1, signIn.getIntExtra("userblock", 0));
        assertNull(shadowOf(main).getNextStartedActivity());

        // Starting sign-in with that intent shows the disabled dialog, and a fresh sign-in is
        // still refused.
        Activity a = start(ActivityLogOrReg.class, signIn);
        assertEquals(a.getString(R.string.disable_account_tip_1), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        type(a, R.id.et_email, "off@x.com");
        type(a, R.id.et_password, "pw");
        assertEquals("This account has been disabled", click(a, R.id.tv_login));
    }

    @Test
    public void expiredTokenIsRenewedForRequestsAtOnce() throws Exception {
        server.seedUser("renew@x.com", "pw", 1, "Eve", "1980-06-06", "Texas");
        signIn("renew@x.com", "pw");
        String old = prefs().getString("token", "");
        server.expireTokens();
        // All three screens are opened before any renewal. The first two are sent together, so
        // both meet the expired token, and both must finish once a new token has been stored.
        Activity p1 = start(ActivityPostMoment.class, null), p2 = start(ActivityPostMoment.class, null),
                p3 = start(ActivityPostMoment.class, null);
        type(p1, R.id.et_content, "one");
        type(p2, R.id.et_content, "two");
        type(p3, R.id.et_content, "three");
        p1.findViewById(R.id.tv_done).performClick();
        p2.findViewById(R.id.tv_done).performClick();
        waitFor(() -> p1.isFinishing() && p2.isFinishing());
        String renewed = prefs().getString("token", "");
        assertNotEquals(old, renewed);
        // p3 still carries the expired token: the session renewed already is used.
        p3.findViewById(R.id.tv_done).performClick();
        waitFor(p3::isFinishing);
        // The token is unchanged after p3 finishes, so sending it did not start a second renewal.
        assertEquals(renewed, prefs().getString("token", ""));
    }

    @Test
    public void refusedRenewalSignsOut() throws Exception {
        server.seedUser("out@x.com", "pw", 1, "Fay", "1980-07-07", "Texas");
        signIn("out@x.com", "pw");
        // A wrong secret makes renewal fail. The app then clears the token and starts sign-in from
        // the application context, not from the post screen.
        prefs().edit().putString("secret", "wrong").commit();
        server.expireTokens();
        Activity post = start(ActivityPostMoment.class, null);
        type(post, R.id.et_content, "hello");
        post.findViewById(R.id.tv_done).performClick();
        waitFor(() -> prefs().getString("token", "").equals(""));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityLogOrReg.class.getName(), next.getComponent().getClassName());
    }
}
