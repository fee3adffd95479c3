/*
 * Walks the sign-up wizard of ActivityMoreInfo for a man, a woman and a couple, and also tests its
 * refusals and the image picker. Each test creates a fresh account through the API, saves it as
 * the login and opens the wizard. Helpers then fill member pages through date and choice dialogs,
 * set the looking-for values through two pop-ups, write PNG files into public storage, pick them,
 * and submit. After submitting, the profile is read back from the server. The click helpers idle
 * the main looper, so each tap's effects are in place before the next step.
 */
package com.syvetor.swindr;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.syvetor.swindr.activity.ActivityMain;
import com.syvetor.swindr.activity.ActivityMoreInfo;
import com.syvetor.swindr.activity.ActivitySplash;
import com.syvetor.swindr.imagepicker.MultiImageSelectorActivity;
import com.syvetor.swindr.model.UserInfo;
import com.syvetor.swindr.net.ApiClient;
import com.syvetor.swindr.utils.MarketUtils;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class WizardTest extends AppTest {

    /**
     * This is a folder name under public external storage, where png writes the test images.
     */
    private static final String PICS = Environment.DIRECTORY_PICTURES;

    @Test
    public void manSignsUp() throws Exception {
        ActivityMoreInfo a = startWizard(1);
        member(a, "male");
        // A man's account has one member page, so the wizard goes straight on to the match page.
        assertEquals(a.getString(R.string.about_match), title(a));
        lookingFor(a, "011");
        photos(a, png(PICS, "man.png", 30, 30));
        UserInfo u = submit(a);
        assertEquals(1, u.members.size());
        assertEquals("011", u.lookfor.dating_type);
    }

    @Test
    public void womanSignsUp() throws Exception {
        ActivityMoreInfo a = startWizard(2);
        assertEquals(a.getString(R.string.female_profile), title(a));
        member(a, "female");
        lookingFor(a, "100");
        photos(a, png(PICS, "woman.png", 30, 30));
        UserInfo u = submit(a);
        assertEquals(2, u.members.get(0).type);
        // The birth date chosen in member comes back unchanged from the server.
        assertEquals("1990-03-07", u.members.get(0).birth);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void coupleSignsUpGoingBackFromTheFemalePage() throws Exception {
        // A couple (gender 3) fills both pages. After the male page the title turns female, the
        // top-left arrow returns to the male page, and step 1 leaves it again.
        ActivityMoreInfo a = startWizard(3);
        member(a, "male");
        assertEquals(a.getString(R.string.female_profile), title(a));
        a.findViewById(R.id.img_top_left).performClick();
        assertEquals(a.getString(R.string.male_profile), title(a));
        click(a, R.id.tv_step1);
        member(a, "female");
        lookingFor(a, "111");
        photos(a, png(PICS, "wide.png", 40, 20), png(PICS, "tall.png", 20, 30));
        GridView grid = a.findViewById(R.id.gridview_picture);
        // Rotating the 40×20 picture a quarter turn makes it 20 wide on the server, while the
        // untouched 20×30 one keeps its height of 30.
        grid.getChildAt(0).findViewById(R.id.img_rotate_right).performClick();
        UserInfo u = submit(a);
        assertEquals(2, u.members.size());
        assertEquals(2, u.photos.size());
        assertEquals(20, size(u.photos.get(0).url).outWidth);
        assertEquals(30, size(u.photos.get(1).url).outHeight);

        ActivitySplash splash = start(ActivitySplash.class, null);
        // With the finished profile saved, the splash goes on to ActivityMain; each check idles
        // 100 ms so the splash timer can run.
        waitFor(() -> { idleFor(100); return shadowOf(splash).peekNextStartedActivity() != null; });
        assertEquals(ActivityMain.class, follow(splash).getClass());
    }

    @Test
    public void pagesStopUntilFilledAndAPhotoIsThere() throws Exception {
        ActivityMoreInfo a = startWizard(1);
        click(a, R.id.tv_step1);
        // Step 1 with nothing filled leaves the male page showing.
        assertEquals(a.getString(R.string.male_profile), title(a));
        member(a, "male");
        click(a, R.id.tv_step3);
        // Step 3 without choices likewise keeps the match page.
        assertEquals(a.getString(R.string.about_match), title(a));
        lookingFor(a, "010");
        click(a, R.id.tv_step4);
        assertEquals(a.getString(R.string.reg_picture_empty_tip), ShadowToast.getTextOfLatestToast());

        // No storage permission: it is asked for, and the picker opens once granted.
        GridView grid = a.findViewById(R.id.gridview_picture);
        // Without the storage permission, tapping the first slot asks for it instead of opening
        // the picker.
        grid.performItemClick(null, 0, 0);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(a).getNextStartedActivity().getAction());
        // The granted result is delivered by hand, after which the picker has been started and
        // pick follows it.
        a.onRequestPermissionsResult(123, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        pick(a, png(PICS, "one.png", 30, 30));
        grid.getChildAt(0).findViewById(R.id.item_image_del).performClick();
        ShadowLooper.idleMainLooper();
        click(a, R.id.tv_step4);
        // Deleting the only photo leaves no photo, so step 4 is refused again: a second toast
        // shows and the title stays add_photo.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(a.getString(R.string.add_photo), title(a));
    }

    @Test
    public void pickerStartsFromTheChoiceAndKeepsToItsLimit() throws Exception {
        String one = png(PICS, "p1.png", 10, 10), two = png("DCIM/Camera", "p2.png", 10, 10);
        // The picker opens with p1 already chosen and a limit of one, so p2 is refused until p1 is
        // tapped off.
        Activity picker = start(MultiImageSelectorActivity.class, new Intent()
                .putStringArrayListExtra("default_list", new ArrayList<String>(List.of(one))).putExtra("max_select_count", 1));
        assertEquals("Done (1/1)", ((TextView) picker.findViewById(R.id.tv_done)).getText().toString());
        select(picker, two);
        assertEquals("You can choose at most 1 photos", ShadowToast.getTextOfLatestToast());
        select(picker, one);
        select(picker, two);
        click(picker, R.id.tv_done);
        // Only p2, from the camera folder, is returned: the picker lists both folders, and the
        // result follows the final choice.
        assertEquals(List.of(two), shadowOf(picker).getResultIntent().getStringArrayListExtra("select_result"));
    }

    /** A user as sign-up leaves one (createUser, saved session, no profile) on the wizard. */
    private static ActivityMoreInfo startWizard(int gender) throws Exception {
        // Gender 1, 2 or 3 gives a man, woman or couple account. System.nanoTime keeps each email
        // unique, so the server never refuses one as already existing.
        UserInfo u = ApiClient.getApiService().createUser(gender, "N" + gender, "1", "1", "",
                "w" + System.nanoTime() + "@x.com", MarketUtils.encrypt("secret1"), "", "").execute().body().data;
        MarketUtils.SaveUserInfo_Login(prefs(), u);
        return start(ActivityMoreInfo.class, null);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling the main looper after the tap runs the posted work, so the next lookup sees its
        // result.
        ShadowLooper.idleMainLooper();
    }

    private static void click(View v, int id) {
        v.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void click(Activity a, String id) {
        // Looks the id up by name at run time, which lets member build ids such as
        // layout_birthday_male from its suffix.
        click(a, a.getResources().getIdentifier(id, "id", a.getPackageName()));
    }

    private static void choose(Activity a, String id) {
        click(a, id);
        // Picks the second entry (index 1) of the list dialog the tap opened.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.tv_top_title)).getText().toString();
    }

    /** Fills a member page ("male" or "female") through the date picker and the choice dialogs. */
    private static void member(Activity a, String who) {
        click(a, "layout_birthday_" + who);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so (1990, 2, 7) means 1990-03-07.
        d.updateDate(1990, 2, 7);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (String field : new String[] {"height", "weight", "sexual", "drink", "smoke"}) {
            choose(a, "layout_" + field + "_" + who);
        }
        // The male page ends with step 1 and the female page with step 2.
        click(a, who.equals("male") ? "tv_step1" : "tv_step2");
    }

    /** Looking for: the flags through the pop-up, ages 40 and 25 (kept as 25 to 40), drink, smoke. */
    private static void lookingFor(Activity a, String flags) {
        click(a, R.id.layout_like_to_meet);
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        LinearLayout items = pop.findViewById(R.id.layout_items);
        // Each of the three checkboxes follows one flag character in order, so "011" checks the
        // second and third.
        for (int i = 0; i < 3; i++) {
            ((CheckBox) items.getChildAt(i)).setChecked(flags.charAt(i) == '1');
        }
        click(pop, R.id.tv_ok);
        click(a, R.id.layout_interested_in);
        pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((NumberPicker) pop.findViewById(R.id.np_min)).setValue(40);
        ((NumberPicker) pop.findViewById(R.id.np_max)).setValue(25);
        click(pop, R.id.tv_ok);
        // The page shows 25 as the minimum, so it swapped the pair; the server would refuse a
        // maximum below the minimum.
        assertEquals("25", ((TextView) a.findViewById(R.id.tv_min)).getText().toString());
        choose(a, "layout_like_drink");
        choose(a, "layout_like_smoke");
        click(a, R.id.tv_step3);
    }

    /** Opens the picker from an add slot (permission granted) and picks the paths. */
    private static void photos(Activity a, String... paths) {
        // Granting the permission first makes the slot tap open the picker directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ((GridView) a.findViewById(R.id.gridview_picture)).performItemClick(null, 0, 0);
        pick(a, paths);
        click(a, R.id.tv_step4);
        assertEquals(a.getString(R.string.tell_us_more), title(a));
    }

    private static void pick(Activity a, String... paths) {
        Activity picker = follow(a);
        for (String path : paths) {
            select(picker, path);
        }
        click(picker, R.id.tv_done);
        // The picker's result intent is handed back to the wizard as an OK result.
        shadowOf(a).receiveResult(picker.getIntent(), Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    private static void select(Activity picker, String path) {
        GridView grid = picker.findViewById(R.id.gridview_image);
        for (int i = 0; i < grid.getCount(); i++) {
            // Every position whose item equals the path is tapped, so a path that is not listed
            // selects nothing.
            if (grid.getItemAtPosition(i).equals(path)) {
                grid.performItemClick(null, i, i);
            }
        }
    }

    /** Tells us more, submits, lands on ActivityMain; returns the profile the server now holds. */
    private static UserInfo submit(Activity a) throws Exception {
        ((TextView) a.findViewById(R.id.et_short_tag)).setText("Tag");
        ((TextView) a.findViewById(R.id.et_describe)).setText("About us");
        click(a, R.id.tv_step5);
        // The first submit lacks the looking-for text and is refused with tell_us_more_tip_3.
        assertEquals(a.getString(R.string.tell_us_more_tip_3), ShadowToast.getTextOfLatestToast());
        ((TextView) a.findViewById(R.id.et_looking_for)).setText("Dinner");
        click(a, R.id.tv_step5);
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(ActivityMain.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The profile is read from the server with the saved token, so the checks see what was
        // really stored.
        UserInfo u = ApiClient.getApiService().getUserInfo(prefs().getString("token", ""), 0).execute().body().data;
        assertEquals("About us", u.plus.bio);
        assertEquals(25, u.lookfor.min_age);
        assertEquals(40, u.lookfor.max_age);
        return u;
    }

    private static String png(String folder, String name, int w, int h) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(folder);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An empty ARGB bitmap of the given size is enough, because these tests look only at
            // dimensions.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private static BitmapFactory.Options size(String url) throws Exception {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the width and height are read into outWidth and outHeight; no pixels are decoded.
        o.inJustDecodeBounds = true;
        // The photo is fetched from its URL, so the stored URL must actually serve the uploaded
        // image.
        try (InputStream in = new URL(url).openStream()) {
            BitmapFactory.decodeStream(in, null, o);
        }
        return o;
    }
}
