/*
 * Tests registration: the full sign-up path with a location from GPS, each validation message in
 * order, and the area pop-up shared by the register and search filter screens. It reuses type,
 * click, next, splashRoute and signInThroughScreen from SignInTest. pick drives the area pop-up by
 * item name, and waits for each name to appear because a pick replaces the list with the next
 * level.
 */
package com.syvetor.swindr;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvetor.swindr.activity.ActivityDefaultWeb;
import com.syvetor.swindr.activity.ActivityLogOrReg;
import com.syvetor.swindr.activity.ActivityMoreInfo;
import com.syvetor.swindr.activity.ActivityRegister;
import com.syvetor.swindr.activity.ActivitySearchFilter;
import com.syvetor.swindr.dbutils.DbSearchFilter;
import com.syvetor.swindr.model.SearchFilterInfo;
import com.syvetor.swindr.utils.MarketUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.syvetor.swindr.SignInTest.click;
import static com.syvetor.swindr.SignInTest.next;
import static com.syvetor.swindr.SignInTest.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SignUpTest extends AppTest {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Picks each name in turn in the area pop-up as its lists arrive; returns the pop-up. */
    @SuppressWarnings("unchecked")
    private static PopupWindow pick(String... names) {
        // Takes the latest pop-up the application has shown, so it must be called right after the
        // click that opens one.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView lv = (ListView) pop.getContentView().findViewById(R.id.lv_area);
        for (String name : names) {
            // Waits until the current adapter contains the name, since the previous pick may still
            // be loading the next level into the same list.
            waitFor(() -> lv.getAdapter() != null && ((ArrayAdapter<String>) lv.getAdapter()).getPosition(name) >= 0);
            lv.performItemClick(null, ((ArrayAdapter<String>) lv.getAdapter()).getPosition(name), 0);
        }
        return pop;
    }

    @Test
    public void newUserSignsUpLeavesAndSignsInAgain() {
        Activity logIn = start(ActivityLogOrReg.class, null);
        logIn.findViewById(R.id.tv_reg).performClick();
        Activity reg = follow(logIn);
        type(reg, R.id.et_nickname, "Gus");
        type(reg, R.id.et_email, "gus@x.com");
        type(reg, R.id.et_password, "pw");
        type(reg, R.id.et_confirmpassword, "pw");
        // Permission and a last known GPS fix are set before the location row is clicked. The row
        // turns that fix into "San Francisco, California".
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.78);
        fix.setLongitude(-122.41);
        shadowOf((LocationManager) reg.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        reg.findViewById(R.id.layout_location).performClick();
        waitFor(() -> text(reg, R.id.tv_location).equals("San Francisco, California"));
        reg.findViewById(R.id.layout_account_type).performClick();
        // Choosing item 1 of the account type dialog ends with gender 2 saved.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        reg.findViewById(R.id.img_xieyi).performClick();
        assertEquals("", click(reg, R.id.tv_reg));
        assertEquals(ActivityMoreInfo.class.getName(), next(reg));
        // Only the city part of the location label is saved as city_name.
        assertEquals("San Francisco", prefs().getString("city_name", ""));
        assertEquals(2, prefs().getInt("gender", 0));

        // A new account routes from splash to the more-info screen. After its user info is
        // cleared, splash goes to sign-in, and signing in again still leads to more info.
        assertEquals(ActivityMoreInfo.class.getName(), SignInTest.splashRoute());
        MarketUtils.ClearUserInfo(prefs());
        assertEquals(ActivityLogOrReg.class.getName(), SignInTest.splashRoute());
        assertEquals(ActivityMoreInfo.class.getName(), SignInTest.signInThroughScreen("gus@x.com", "pw"));
    }

    @Test
    public void signUpChecksEachFieldInTurnAndTheServerToo() {
        server.seedUser("taken@x.com", "pw", 1, "Hal", "1980-01-01", "Texas");
        Activity reg = start(ActivityRegister.class, null);
        // Each press reports only the first field still missing, in form order, so the fields are
        // filled one at a time.
        assertEquals(reg.getString(R.string.reg_nickname_empty_tip), click(reg, R.id.tv_reg));
        type(reg, R.id.et_nickname, "Hal");
        assertEquals(reg.getString(R.string.reg_email_empty_tip), click(reg, R.id.tv_reg));
        type(reg, R.id.et_email, "taken@x.com");
        assertEquals(reg.getString(R.string.reg_password_empty_tip), click(reg, R.id.tv_reg));
        type(reg, R.id.et_password, "pw");
        assertEquals(reg.getString(R.string.reg_password_confirm_empty_tip), click(reg, R.id.tv_reg));
        type(reg, R.id.et_confirmpassword, "px");
        assertEquals(reg.getString(R.string.password_equal_tip), click(reg, R.id.tv_reg));
        type(reg, R.id.et_confirmpassword, "pw");
        assertEquals(reg.getString(R.string.reg_location_empty_tip), click(reg, R.id.tv_reg));
        reg.findViewById(R.id.layout_location).performClick();
        // Picking a country and a state and pressing done shows "state, country".
        pick("United States", "Texas").getContentView().findViewById(R.id.tv_done).performClick();
        waitFor(() -> text(reg, R.id.tv_location).equals("Texas, United States"));
        assertEquals(reg.getString(R.string.reg_account_type_empty_tip), click(reg, R.id.tv_reg));
        reg.findViewById(R.id.layout_account_type).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(reg.getString(R.string.xieyi_agree_tip), click(reg, R.id.tv_reg));
        reg.findViewById(R.id.img_xieyi).performClick();
        // Once every check on the screen passes, the server refuses the taken email.
        assertEquals("Email already exists", click(reg, R.id.tv_reg));

        Spanned links = (Spanned) ((TextView) reg.findViewById(R.id.tv_xieyi)).getText();
        // The first clickable span in the agreement text opens the web screen on the terms page.
        links.getSpans(0, links.length(), ClickableSpan.class)[0].onClick(null);
        Activity web = follow(reg);
        assertEquals(ActivityDefaultWeb.class, web.getClass());
        assertEquals(reg.getString(R.string.terms), text(web, R.id.tv_top_title));
        assertEquals("https://site.example/terms.html", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void areaPopUpPicksACityOrAnywhere() {
        Activity reg = start(ActivityRegister.class, null);
        reg.findViewById(R.id.layout_location).performClick();
        pick("Canada", "Ontario", "Toronto");
        // Picking a city fills the label as "city, state" without the country.
        waitFor(() -> text(reg, R.id.tv_location).equals("Toronto, Ontario"));

        // Seeds a saved filter set to Anywhere with empty state and city, for the filter screen to
        // load.
        SearchFilterInfo f = new SearchFilterInfo();
        f.filter_showme = "111";
        f.country_id = "0";
        f.country_name = f.country_iso = "Anywhere";
        f.state_id = f.state_name = f.city_id = f.city_name = "";
        new DbSearchFilter(RuntimeEnvironment.getApplication()).insertSearchFilter(f);
        Activity filter = start(ActivitySearchFilter.class, null);
        filter.findViewById(R.id.layout_location).performClick();
        // A country alone, confirmed with done, shows just the country name.
        pick("Canada").getContentView().findViewById(R.id.tv_done).performClick();
        waitFor(() -> text(filter, R.id.tv_location).equals("Canada"));
        filter.findViewById(R.id.layout_location).performClick();
        // Anywhere takes effect without pressing done.
        pick("Anywhere");
        waitFor(() -> text(filter, R.id.tv_location).equals("Anywhere"));
    }
}
