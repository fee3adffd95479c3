/*
 * Robolectric tests of ActivityMain covering the location upload and update dialog at start, the
 * bottom-bar tabs, and the chat unread badge fed over the socket. They also cover reconnecting
 * after a connectivity broadcast and where a notification tap leads. tab reads the ViewPager's
 * current page index, and every tab assertion compares against it. A raw WebSocket client acts as
 * a second user, leaving an unread message on the server before the recipient signs in.
 */
package com.syvetor.swindr;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.text.Layout;
import android.view.View;
import android.widget.TextView;

import com.syvetor.swindr.activity.ActivityMain;
import com.syvetor.swindr.activity.ActivitySplash;
import com.syvetor.swindr.common.NotificationClickReceiver;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainTest extends AppTest {

    /**
     * Bottom items 3 and 4 map to pager indexes 2 and 3 in the tests below.
     */
    private static int tab(ActivityMain main) {
        return ((ViewPager) main.findViewById(R.id.viewpager_main)).getCurrentItem();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startSendsTheLocationAndAnOldVersionGetsTheUpdateDialog() throws Exception {
        int id = server.seedUser("loc@x.com", "pw", 1, "Loc", "1990-01-01", "Texas");
        signIn("loc@x.com", "pw");
        Application app = RuntimeEnvironment.getApplication();
        // Grants fine location, enables GPS and plants a last known fix at 30.25, -97.75. The
        // server must then hold that fix for the user as the comma-joined pair.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.25);
        fix.setLongitude(-97.75);
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // A minimum version of 101 makes the app's version count as old; the finally block resets
        // it to 0 so that later tests see no update dialog.
        server.setMinVersion(101);
        try {
            start(ActivityMain.class, null);
            waitFor(() -> server.gps(id).equals("30.25,-97.75") && ShadowAlertDialog.getLatestAlertDialog() != null);
            TextView title = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getCustomTitleView();
            assertEquals(app.getString(R.string.update_app_notice), title.getText().toString());
            Layout shown = title.getLayout();
            // An ellipsis count of 0 on the last line means the whole title is shown.
            assertEquals(0, shown.getEllipsisCount(shown.getLineCount() - 1));
        } finally {
            server.setMinVersion(0);
        }
    }

    @Test
    public void tabsUnreadBadgeFromTheSocketAndReconnectOnNetworkChange() throws Exception {
        int to = server.seedUser("to@x.com", "pw", 1, "To", "1990-01-01", "Texas");
        server.seedUser("from@x.com", "pw", 2, "From", "1990-01-01", "Texas");
        signIn("from@x.com", "pw");
        CountDownLatch stored = new CountDownLatch(1);
        WebSocketClient sender = new WebSocketClient(new URI(System.getProperty("swindr.ws"))) {
            public void onOpen(ServerHandshake h) { }
            // The first message that mentions message_id is taken as the server's acknowledgement
            // that the chat was stored.
            public void onMessage(String m) { if (m.contains("message_id")) stored.countDown(); }
            public void onClose(int c, String r, boolean remote) { }
            public void onError(Exception e) { }
        };
        assertTrue(sender.connectBlocking());
        // Logs in over the socket with the sender's token, then sends one chat text to the
        // recipient.
        sender.send("{\"r\":\"login\",\"token\":\"" + prefs().getString("token", "") + "\"}");
        sender.send("{\"r\":\"chat\",\"to_id\":" + to + ",\"text\":\"hi\",\"_id\":1}");
        // Closing only after the acknowledgement ensures the message exists before the recipient
        // signs in; the wait gives up after 10 seconds.
        assertTrue(stored.await(10, TimeUnit.SECONDS));
        sender.closeBlocking();
        signIn("to@x.com", "pw");

        ActivityMain main = start(ActivityMain.class, null);
        TextView badge = main.findViewById(R.id.layout_bottom_item3).findViewById(R.id.tv_unread_cnt);
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
        // The unread chat must not bring up any dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        main.findViewById(R.id.layout_bottom_item4).performClick();
        assertEquals(3, tab(main));
        assertEquals(main.getResources().getColor(R.color.bottom_color_on), ((TextView) main.findViewById(R.id.tv_bottom_4)).getCurrentTextColor());
        main.findViewById(R.id.layout_bottom_item3).performClick();
        assertEquals(2, tab(main));
        // The turntosearch broadcast must switch the pager back to index 0.
        main.sendBroadcast(new Intent("com.syvetor.swindr.turntosearch"));
        idleFor(10);
        assertEquals(0, tab(main));

        // Clearing the badge means only a fresh count after the connectivity broadcast can set it
        // back to 1, which shows that the reconnect reloaded it.
        badge.setText("");
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleFor(3000);
        waitFor(() -> badge.getText().toString().equals("1"));
    }

    @Test
    public void notificationTapOpensTheLikesOrMessagesTabOrTheSplash() throws Exception {
        server.seedUser("tap@x.com", "pw", 1, "Tap", "1990-01-01", "Texas");
        signIn("tap@x.com", "pw");
        Application app = RuntimeEnvironment.getApplication();
        // setup takes the activity through create, start and resume, after which isAppRunning must
        // be true.
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        assertTrue(prefs().getBoolean("isAppRunning", false));
        String[] types = {"like_you", "message"};
        // like_you must land on index 1 and message on index 2. The receiver starts ActivityMain,
        // and that intent is fed back through newIntent.
        for (int i = 0; i < 2; i++) {
            app.sendBroadcast(new Intent(app, NotificationClickReceiver.class).putExtra("push_type", types[i]));
            idleFor(10);
            Intent tap = shadowOf(app).getNextStartedActivity();
            assertEquals(ActivityMain.class.getName(), tap.getComponent().getClassName());
            controller.newIntent(tap);
            idleFor(10);
            assertEquals(i + 1, tab(controller.get()));
        }
        // Taps handled by a running app leave click_notification false.
        assertFalse(prefs().getBoolean("click_notification", true));

        // Once the activity is destroyed, isAppRunning must be false, so a tap starts
        // ActivitySplash instead and sets click_notification true.
        controller.destroy();
        assertFalse(prefs().getBoolean("isAppRunning", true));
        app.sendBroadcast(new Intent(app, NotificationClickReceiver.class).putExtra("push_type", "message"));
        idleFor(10);
        assertEquals(ActivitySplash.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(prefs().getBoolean("click_notification", false));
    }
}
