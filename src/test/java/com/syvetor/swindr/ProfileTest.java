/*
 * Robolectric tests of the profile tab, Fragment_Main_4, and its editor activities. Each editor is
 * opened from a tab control through edit, filled through type, choose or a popup, and closed with
 * done. done waits until the editor is finishing, after which the tab is read to confirm the
 * change. saved fetches the user through the API to compare against what the server kept. texts
 * flattens the tab's shown text so that a later launch can be compared against it.
 */
package com.syvetor.swindr;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.syvetor.swindr.activity.*;
import com.syvetor.swindr.common.Fragment_Main_4;
import com.syvetor.swindr.imagepicker.MultiImageSelectorActivity;
import com.syvetor.swindr.model.*;
import com.syvetor.swindr.net.ApiClient;
import com.syvetor.swindr.utils.MarketUtils;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTest {

    /** Main screen on the profile tab (reached by the bottom bar); returns the tab's view. */
    private static View profileTab() {
        ActivityMain main = start(ActivityMain.class, null);
        main.findViewById(R.id.layout_bottom_item4).performClick();
        idleFor(100);
        return tab(main, Fragment_Main_4.class).getView();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Every text the view shows, in order. */
    private static String texts(View v) {
        // A TextView adds its text and a bar even when it is hidden; groups are walked only when
        // visible, so a hidden section adds nothing.
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private static Activity edit(View tab, int id) {
        tab.findViewById(id).performClick();
        // Returns the activity started by the tab's host activity.
        return follow((Activity) tab.getContext());
    }

    private static void done(Activity editor) {
        editor.findViewById(R.id.tv_done).performClick();
        waitFor(editor::isFinishing);
    }

    private static void choose(Activity editor, int row, int item) {
        editor.findViewById(row).performClick();
        // Picks an item by index in the latest dialog, which must be an AlertDialog.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
    }

    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @SuppressWarnings("unchecked")
    private static void pick(ListView list, String name) {
        // Waits until the adapter lists the name, then clicks at the position the ArrayAdapter
        // reports for it.
        waitFor(() -> list.getAdapter() != null && ((ArrayAdapter<String>) list.getAdapter()).getPosition(name) >= 0);
        list.performItemClick(null, ((ArrayAdapter<String>) list.getAdapter()).getPosition(name), 0);
        idleFor(10);
    }

    private static UserInfo saved() throws Exception {
        return ApiClient.getApiService().getUserInfo(prefs().getString("token", ""), 0).execute().body().data;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editEveryPartAndSeeItOnTheTab() throws Exception {
        server.seedUser("eve@x.com", "pw", 3, "Eve", "1990-02-02", "California");
        signIn("eve@x.com", "pw");
        int oldPhoto = saved().photos.get(0).id;
        View tab = profileTab();
        assertEquals("Eve", text(tab, R.id.tv_name));
        tab.findViewById(R.id.layout_vip).performClick(); // no Play Store here
        assertEquals("Purchases need Google Play, which is not available on this device.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ShadowDialog.getLatestDialog().dismiss();

        Activity info = edit(tab, R.id.img_arrow);
        type(info, R.id.et_nickname, "Eve and Ed");
        info.findViewById(R.id.layout_location).performClick();
        ListView areas = popup().findViewById(R.id.lv_area);
        // Picks Canada, then Ontario, then Toronto. The editor shows city and province, and the
        // tab adds the country.
        for (String place : new String[]{"Canada", "Ontario", "Toronto"}) pick(areas, place);
        assertEquals("Toronto, Ontario", text(info.getWindow().getDecorView(), R.id.tv_location));
        done(info);
        assertEquals("Eve and Ed", text(tab, R.id.tv_name));
        assertEquals("Toronto, Ontario, Canada", text(tab, R.id.tv_info));

        String[] heights = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.height_content);
        // Each row holds the edit image, the member's info layout and the height index to choose,
        // 40 and then 20. The tab must then show that entry of height_content.
        int[][] members = {{R.id.img_edit_male, R.id.layout_male_info, 40}, {R.id.img_edit_female, R.id.layout_female_info, 20}};
        for (int[] m : members) {
            Activity member = edit(tab, m[0]);
            choose(member, R.id.layout_height, m[2]);
            done(member);
            assertEquals(heights[m[2]], text(tab.findViewById(m[1]), R.id.tv_height));
        }

        Activity lookingFor = edit(tab, R.id.img_edit_looking_for);
        lookingFor.findViewById(R.id.layout_like_to_meet).performClick();
        View meet = popup();
        ViewGroup checks = meet.findViewById(R.id.layout_items);
        // Only the second box stays checked, the one the summary below reads as Women.
        for (int i = 0; i < 3; i++) ((CheckBox) checks.getChildAt(i)).setChecked(i == 1);
        meet.findViewById(R.id.tv_ok).performClick();
        idleFor(10);
        // Drink item 0 gives the "may or may not drink" phrase checked below.
        choose(lookingFor, R.id.layout_like_drink, 0);
        done(lookingFor);
        assertEquals("We're looking for Women aged 18 to 99. We prefer people who may or may not drink and don't smoke much.",
                text(tab, R.id.tv_looking_for));

        Activity bio = edit(tab, R.id.img_edit_bio);
        type(bio, R.id.et_tagline, "Two of us");
        type(bio, R.id.et_bio, "We like hiking");
        done(bio);
        Activity idea = edit(tab, R.id.img_edit_date_idea);
        type(idea, R.id.et_date_idea, "A picnic");
        done(idea);
        assertEquals("Two of us|We like hiking|A picnic", text(tab, R.id.tv_tagline) + "|" + text(tab, R.id.tv_bio) + "|" + text(tab, R.id.tv_date_idea));

        // Writes a 40 by 30 PNG into the public pictures folder so the picker has an image to
        // list.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "new.png"))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity photos = edit(tab, R.id.img_head);
        idleFor(100);
        GridView grid = photos.findViewById(R.id.gridview_picture);
        // Deletes the existing photo, then clicks cell 0, which must start the picker for a
        // result.
        grid.getChildAt(0).findViewById(R.id.item_image_del).performClick();
        idleFor(100);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult pickIntent = shadowOf(photos).getNextStartedActivityForResult();
        // The picker is started by hand with the captured intent, and its result is handed back
        // through receiveResult.
        Activity picker = start(MultiImageSelectorActivity.class, pickIntent.intent);
        ((GridView) picker.findViewById(R.id.gridview_image)).performItemClick(null, 0, 0);
        picker.findViewById(R.id.tv_done).performClick();
        shadowOf(photos).receiveResult(pickIntent.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idleFor(100);
        grid.getChildAt(0).findViewById(R.id.img_rotate_right).performClick();
        done(photos);
        List<PhotoInfo> now = saved().photos;
        // The server must now keep a single photo with a new id, and the photos pref must gain its
        // url.
        assertEquals(1, now.size());
        assertNotEquals(oldPhoto, now.get(0).id);
        waitFor(() -> prefs().getString("photos", "").contains(now.get(0).url));

        // the next launch shows the same profile from the server
        String shown = texts(tab);
        // ClearUserInfo wipes local data; only token and secret are put back, so the splash must
        // reload the profile from the server before ActivityMain opens with the same texts.
        String token = prefs().getString("token", ""), secret = prefs().getString("secret", "");
        MarketUtils.ClearUserInfo(prefs());
        prefs().edit().putString("token", token).putString("secret", secret).commit();
        ActivitySplash splash = start(ActivitySplash.class, null);
        waitFor(() -> !prefs().getString("nickname", "").isEmpty());
        idleFor(2100);
        assertEquals(ActivityMain.class.getName(), shadowOf(splash).peekNextStartedActivity().getComponent().getClassName());
        assertEquals(shown, texts(profileTab()));
    }

    @Test
    public void aNewViewShowsTheProfileAndListensOnce() throws Exception {
        server.seedUser("gus@x.com", "pw", 1, "Gus", "1991-01-01", "Texas");
        signIn("gus@x.com", "pw");
        // Recreating only the fragment's view must still show Gus, with a single
        // MyBroadcastReciver registered.
        Fragment profile = tab((ActivityMain) profileTab().getContext(), Fragment_Main_4.class);
        recreateView(profile);
        assertEquals("Gus", text(profile.getView(), R.id.tv_name));
        assertEquals(1, receivers(Fragment_Main_4.MyBroadcastReciver.class));
    }

    @Test
    public void editorsRefuseEmptyFields() throws Exception {
        server.seedUser("fay@x.com", "pw", 2, "Fay", "1993-03-03", "California");
        signIn("fay@x.com", "pw");
        View tab = profileTab();
        Activity info = edit(tab, R.id.img_arrow);
        // A lone space must count as an empty nickname.
        type(info, R.id.et_nickname, " ");
        Activity bio = edit(tab, R.id.img_edit_bio);
        type(bio, R.id.et_bio, "");
        Activity idea = edit(tab, R.id.img_edit_date_idea);
        type(idea, R.id.et_date_idea, "");
        Activity photos = edit(tab, R.id.img_head);
        // The photo grid's only photo is then deleted, leaving none.
        idleFor(100);
        ((GridView) photos.findViewById(R.id.gridview_picture)).getChildAt(0).findViewById(R.id.item_image_del).performClick();
        Object[][] cases = {{info, "Please enter a nickname"}, {bio, "Please tell us about yourself"},
                {idea, "Please describe your ideal date"}, {photos, "Please add at least one photo"}};
        // Each editor's Done must show its own toast and keep the editor open.
        for (Object[] c : cases) {
            ((Activity) c[0]).findViewById(R.id.tv_done).performClick();
            Thread.sleep(300); // no request may answer with a toast of its own
            idleFor(10);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            assertFalse(((Activity) c[0]).isFinishing());
        }
        UserInfo saved = saved();
        // Nothing reached the server: the nickname, the single photo and the seeded date idea
        // remain.
        assertEquals("Fay 1 Coffee and a walk", saved.nickname + " " + saved.photos.size() + " " + saved.plus.date_idea);
    }
}
