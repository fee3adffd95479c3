package com.syvetor.swindr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvetor.swindr.activity.ActivityMain;
import com.syvetor.swindr.activity.ActivityPayVIP;
import com.syvetor.swindr.billing.GooglePlayBilling;
import com.syvetor.swindr.net.ApiClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VipTest extends AppTest {

    @Test
    public void nonVipTappingLikeYouReachesPaymentThatDoesNotGoThrough() throws Exception {
        server.seedUser("n@x.com", "pw", 2, "Nia", "1992-01-01", "Texas");
        signIn("n@x.com", "pw");
        View tab = LikesTest.likesTab();
        Activity main = (Activity) tab.getContext();

        tab.findViewById(R.id.tv_likeyou).performClick();
        AlertDialog noPlay = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.zhifu_tip), shadowOf(noPlay).getMessage().toString());
        // Without the Play Store package the app shows the zhifu_tip notice and starts no
        // activity.
        assertNull(shadowOf(main).getNextStartedActivity());

        installPlayStore(main);
        tab.findViewById(R.id.tv_likeyou).performClick();
        ActivityPayVIP pay = (ActivityPayVIP) follow(main);
        // Reached from the like-you tab, the pay page shows the fourth VIP tip (index 3).
        assertEquals(main.getResources().getStringArray(R.array.vip_tips)[3],
                ((TextView) pay.findViewById(R.id.tv_vip_tip)).getText().toString());
        buy(pay, 0);
        // Billing answers unpaid by default, so the fail toast shows. Neither the saved is_vip nor
        // the server's changes, and the page stays open.
        waitFor(() -> pay.getString(R.string.vip_pay_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, prefs().getInt("is_vip", 0));
        assertEquals(0, ApiClient.getApiService().getUserInfo(prefs().getString("token", ""), 0)
                .execute().body().data.is_vip);
        assertFalse(pay.isFinishing());
    }

    @Test
    public void paidPurchaseIsVerifiedAndTheProfileTurnsVip() throws Exception {
        server.seedUser("v@x.com", "pw", 1, "Vic", "1990-01-01", "Texas");
        signIn("v@x.com", "pw");
        ActivityMain main = start(ActivityMain.class, null);
        installPlayStore(main);
        main.findViewById(R.id.layout_bottom_item4).performClick();
        // Here the pay page is reached from the fourth bottom tab's VIP row instead of the likes
        // tab.
        main.findViewById(R.id.layout_vip).performClick();
        ActivityPayVIP pay = (ActivityPayVIP) follow(main);
        GooglePlayBilling.paid = true;
        try {
            buy(pay, 1);
            // The purchase data now names the product, so the server completes the order and
            // grants VIP; the wait ends once the app has saved is_vip 1.
            waitFor(() -> prefs().getInt("is_vip", 0) == 1);
        } finally {
            GooglePlayBilling.paid = false;
        }
        assertEquals(pay.getString(R.string.vip_pay_success), ShadowToast.getTextOfLatestToast());
        assertTrue(pay.isFinishing());
    }

    static void installPlayStore(Activity activity) {
        PackageInfo play = new PackageInfo();
        // com.android.vending is the Play Store's package name; registering it in the shadow
        // package manager is what lets the payment page open.
        play.packageName = "com.android.vending";
        shadowOf(activity.getPackageManager()).installPackage(play);
    }

    /** Taps the product at the position once the products are listed. */
    static void buy(ActivityPayVIP pay, int position) {
        ListView products = pay.findViewById(R.id.listview_products);
        // A tap before the adapter is set would hit an empty list, so the wait holds until all
        // three products are listed.
        waitFor(() -> products.getAdapter() != null && products.getAdapter().getCount() == 3);
        shadowOf(products).performItemClick(position);
    }
}
