package com.syvetor.swindr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;

import com.syvetor.swindr.model.UserInfo;
import com.syvetor.swindr.net.ApiClient;
import com.syvetor.swindr.net.Result;
import com.syvetor.swindr.utils.MarketUtils;
import com.syvetor.swindr.webscoket.WsManagerNew;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the stub server runs for the class, and the app is pointed at it before
 * Robolectric creates the application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void dropSocket() throws Exception {
        // WsManagerNew is a singleton bound to one application; each test gets a new one.
        Field field = WsManagerNew.class.getDeclaredField("mInstance");
        field.setAccessible(true);
        WsManagerNew manager = (WsManagerNew) field.get(null);
        if (manager != null) {
            manager.disconnect();
            field.set(null, null);
        }
    }

    /**
     * Signs a user in as the sign-in screen does, leaving the session and profile saved; returns
     * the user_id.
     */
    protected static int signIn(String email, String password) throws Exception {
        String nonce = String.valueOf(System.nanoTime());
        Result<UserInfo> result = ApiClient.getApiService().loginUser(email,
                MarketUtils.encrypt(MarketUtils.encrypt(password) + nonce), nonce, 1).execute().body();
        assertTrue(result.error, result.isSuccessful());
        MarketUtils.SaveUserInfo_Login(prefs(), result.data);
        SwindrApplication.getInstance().set_commentInfo(result.data.comments);
        return result.data.user_id;
    }

    protected static SharedPreferences prefs() {
        return SwindrApplication.getGlobalContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds, as the app's answers arrive. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Lets the main looper's clock run on, firing the delayed messages. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        return controller.setup().get();
    }

    /** The main screen's tab of that class. */
    protected static <T extends Fragment> T tab(FragmentActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Destroys the fragment's view and makes a new one, the fragment itself living on. */
    protected static void recreateView(Fragment fragment) {
        FragmentManager fm = fragment.getFragmentManager();
        fm.beginTransaction().detach(fragment).commitNow();
        fm.beginTransaction().attach(fragment).commitNow();
    }

    /** How many receivers of that class are registered. */
    protected static int receivers(Class<?> cls) {
        int n = 0;
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (cls.isInstance(w.broadcastReceiver)) n++;
        }
        return n;
    }

    /**
     * Scrolls the list to its end while the server is down, then again once it is back, until the
     * adapter holds that many items.
     */
    protected static void loadMoreAfterAFailure(RecyclerView list, int items) throws InterruptedException {
        server.setDown(true);
        list.scrollBy(0, 100000);
        Thread.sleep(500);
        idleFor(10);
        server.setDown(false);
        waitFor(() -> {
            list.scrollBy(0, -10);
            list.scrollBy(0, 100000);
            return list.getAdapter().getItemCount() == items;
        });
    }

    /** The next activity that the given one started, started itself. */
    protected static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", next != null);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return start(cls, next);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
